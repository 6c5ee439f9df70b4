/*
 * Shows the live chat from the shared state and sends each outgoing message through the view
 * model's sendLiveChat.
 */
package online.ixmetec.rblive

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import online.ixmetec.rblive.ui.AppUiState
import online.ixmetec.rblive.ui.AppViewModel
import online.ixmetec.rblive.ui.chat.LiveChatScreen

internal class LiveChatRoute(
    private val state: AppUiState,
    private val vm: AppViewModel,
) {
    @Composable
    fun AnimatedContentScope.Screen(backStackEntry: NavBackStackEntry) {
        // remember(vm) keeps one bound sendLiveChat reference until the view model changes.
        LiveChatScreen(
            liveChat = state.liveChat,
            onSend = remember(vm) { vm::sendLiveChat }
        )
    }
}
