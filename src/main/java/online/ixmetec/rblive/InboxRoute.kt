/*
 * Renders the inbox list from the shared AppUiState and, when a conversation is picked, tells the
 * view model to open it before moving to the "thread" destination.
 */
package online.ixmetec.rblive

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import online.ixmetec.rblive.model.Conversation
import online.ixmetec.rblive.ui.AppUiState
import online.ixmetec.rblive.ui.AppViewModel
import online.ixmetec.rblive.ui.chat.InboxScreen

internal class InboxRoute(
    private val state: AppUiState,
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Screen(backStackEntry: NavBackStackEntry) {
        // remember(vm, nav) keeps one onOpen lambda until the view model or controller changes, so
        // recomposition doesn't hand InboxScreen a new one.
        InboxScreen(
            conversations = state.inbox,
            onOpen = remember(vm, nav) {
                { conv: Conversation ->
                    vm.openThread(conv)
                    // ThreadRoute reads the name from state.openThread, so openThread is called
                    // first.
                    nav.navigate("thread")
                }
            }
        )
    }
}
