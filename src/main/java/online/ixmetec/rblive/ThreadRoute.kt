/*
 * Shows the messages of the opened conversation. The title is its name, or "Chat" when none is
 * open, and the user's uid is passed as null when there is no profile.
 */
package online.ixmetec.rblive

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import online.ixmetec.rblive.ui.AppUiState
import online.ixmetec.rblive.ui.AppViewModel
import online.ixmetec.rblive.ui.chat.ThreadScreen

internal class ThreadRoute(
    private val state: AppUiState,
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Screen(backStackEntry: NavBackStackEntry) {
        ThreadScreen(
            conversationName = state.openThread?.name ?: "Chat",
            myUid = state.profile?.uid,
            thread = state.thread,
            onBack = remember(vm, nav) {
                {
                    // Leaving calls closeThread and then pops back to the previous screen instead
                    // of navigating to a fixed route.
                    vm.closeThread()
                    nav.popBackStack()
                }
            },
            onSend = remember(vm) { vm::sendPm }
        )
    }
}
