package online.ixmetec.rblive

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import online.ixmetec.rblive.ui.AppUiState
import online.ixmetec.rblive.ui.AppViewModel
import online.ixmetec.rblive.ui.store.StoreScreen

internal class StoreRoute(
    private val state: AppUiState,
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Screen(backStackEntry: NavBackStackEntry) {
        // remember(vm) and remember(nav) keep one callback per view model or controller, so
        // recomposition doesn't hand StoreScreen new lambdas. Back pushes "me" rather than
        // popping.
        StoreScreen(
            profile = state.profile,
            cashoutMessage = state.cashoutMessage,
            onStoreAction = remember(vm) { vm::requestCashout },
            onStoreMessage = remember(vm) { vm::purchase },
            onBack = remember(nav) { { nav.navigate("me") } },
            onHome = remember(nav) { { nav.navigate("home") } }
        )
    }
}
