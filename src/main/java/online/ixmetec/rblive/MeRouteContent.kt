/*
 * Renders the profile screen for one navigation destination from a captured state snapshot. Its
 * navigation actions go to the store, inbox and live chat routes, and its other actions go to view
 * model methods. Each call reads whatever the held state instance contains at that moment.
 */
package online.ixmetec.rblive

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import online.ixmetec.rblive.ui.AppUiState
import online.ixmetec.rblive.ui.AppViewModel
import online.ixmetec.rblive.ui.me.MeScreen

/** Shell destination that renders [MeScreen] from the current state and wires its callbacks. */
internal class MeRouteContent(
  val state: AppUiState,
  val nav: NavHostController,
  val vm: AppViewModel,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The comments panel counts as open whenever openCommentsFor holds any non-null value. Both
    // the inbox action and the public chat action navigate to the same inbox route.
    MeScreen(
      state.profile,
      state.posts,
      state.friendsCount,
      state.history,
      state.meNotice,
      openStore = { nav.navigate("store") },
      openInbox = { nav.navigate("inbox") },
      openLiveChat = { nav.navigate("livechat") },
      onOpenPublicChat = { nav.navigate("inbox") },
      onSignOut = vm::signOut,
      onSaveProfile = vm::saveProfile,
      onClaimReferral = vm::claimReferral,
      onRequestVerification = vm::requestVerification,
      onClearNotice = vm::clearMeNotice,
      onEquipFrame = vm::equipFrame,
      comments = state.comments,
      commentsOpen = state.openCommentsFor != null,
      onOpenComments = vm::openComments,
      onCloseComments = vm::closeComments,
      onCommentWall = vm::commentWall,
    )
  }
}
