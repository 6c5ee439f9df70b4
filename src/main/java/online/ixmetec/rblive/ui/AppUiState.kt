package online.ixmetec.rblive.ui

import com.google.firebase.auth.FirebaseUser
import online.ixmetec.rblive.model.AppNotif
import online.ixmetec.rblive.model.BingoState
import online.ixmetec.rblive.model.CashoutItem
import online.ixmetec.rblive.model.ChatLine
import online.ixmetec.rblive.model.Comment
import online.ixmetec.rblive.model.Conversation
import online.ixmetec.rblive.model.DirectMessage
import online.ixmetec.rblive.model.FriendRequest
import online.ixmetec.rblive.model.RankRow
import online.ixmetec.rblive.model.SocialPost
import online.ixmetec.rblive.model.StoryItem
import online.ixmetec.rblive.model.SupportTicket
import online.ixmetec.rblive.model.TournamentRow
import online.ixmetec.rblive.model.TxItem
import online.ixmetec.rblive.model.UserProfile

/**
 * Everything the screens draw, in the order combineUiState fills it. The defaults are the signed-out state.
 */
data class AppUiState(
    val user: FirebaseUser? = null,
    val profile: UserProfile? = null,
    val posts: List<SocialPost> = emptyList(),
    val bingo: BingoState = BingoState(),
    val stories: List<StoryItem> = emptyList(),
    val beats: List<SocialPost> = emptyList(),
    val liveChat: List<ChatLine> = emptyList(),
    val inbox: List<Conversation> = emptyList(),
    val comments: List<Comment> = emptyList(),
    val thread: List<DirectMessage> = emptyList(),
    val openCommentsFor: String? = null,
    val openThread: Conversation? = null,
    val cashoutMessage: String? = null,
    val posting: Boolean = false,
    val signingIn: Boolean = false,
    val signInError: String = "",
    val leaderboardField: String = "points",
    val leaderboard: List<RankRow> = emptyList(),
    val tournaments: List<TournamentRow> = emptyList(),
    val cashouts: List<CashoutItem> = emptyList(),
    val friendRequests: List<FriendRequest> = emptyList(),
    val notifications: List<AppNotif> = emptyList(),
    val postError: String? = null,
    val friendsCount: Int = 0,
    val history: List<TxItem> = emptyList(),
    val meNotice: String? = null,
    val tickets: List<SupportTicket> = emptyList(),
)
