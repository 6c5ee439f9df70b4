/*
 * Renders the home screen from an AppUiState, connecting each user action to an AppViewModel
 * method or adapter and sending navigation requests through the NavHostController.
 */
package online.ixmetec.rblive

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import online.ixmetec.rblive.ui.AppUiState
import online.ixmetec.rblive.ui.AppViewModel
import online.ixmetec.rblive.ui.home.HomeScreen

internal class HomeRouteContent(
    private val state: AppUiState,
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The arguments are positional, so their order must match HomeScreen's parameter list; the
        // comments target is reduced to an open flag and the inbox to its size. Navigation uses
        // launchSingleTop, so asking for a route that is already on top does not stack a second
        // copy.
        HomeScreen(
            state.profile, state.posts, state.stories,
            state.comments, state.openCommentsFor != null,
            state.posting, state.cashouts,
            state.friendRequests, state.notifications,
            state.inbox.size, state.postError,
            vm::createPost, vm::like,
            vm::sendComment, vm::openComments,
            DeletePostAction(vm),
            vm::markStorySeen, vm::closeComments,
            MarkNotifsReadAction(vm), AddFriendAction(vm),
            vm::cashout,
            AcceptFriendAction(vm), DeclineFriendAction(vm),
            vm::addStory, vm::deleteNotification,
            // Only the top-level routes are navigable from here; anything else is ignored.
            { route -> when (route) {
                "home", "me", "games", "bingo", "beats", "inbox", "store", "livechat" ->
                    nav.navigate(route) { launchSingleTop = true }
                else -> {}
            }},
            vm::refreshFeed,
            ReactAction(vm), ToggleBookmarkAction(vm), vm::votePoll,
        )
    }
}
