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
        // recomposition doesn't hand StoreScreen new lambdas. Invite pushes "me", where the referral
        // code is, rather than popping.
        StoreScreen(
            me = state.profile,
            message = state.cashoutMessage,
            onCashout = remember(vm) { CashoutRef(vm) },
            onBuySkin = remember(vm) { BuyOrEquipSkinRef(vm) },
            onInvite = remember(nav) { { nav.navigate("me") } },
            onOpenHome = remember(nav) { { nav.navigate("home") } }
        )
    }
}
