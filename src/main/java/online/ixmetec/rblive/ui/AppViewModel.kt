/*
 * Turns the Firebase auth user and the repositories into one StateFlow of AppUiState, and offers
 * one method per user action. The auth user comes from an AuthStateListener bridged into an eager
 * StateFlow. Most data flows restart for each user through transformLatest or flatMapLatest, so a
 * sign-out or account switch cancels the old subscriptions. UI-only values such as the open sheet,
 * busy flags and notices live in MutableStateFlows written by the action methods. Each action
 * launches a coroutine, calls a repository, and often keeps its returned text as a notice.
 */
package online.ixmetec.rblive.ui

import accountchooser.AccountChooser
import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import online.ixmetec.rblive.data.BingoRepository
import online.ixmetec.rblive.data.FeedRepository
import online.ixmetec.rblive.data.SignInCancelled
import online.ixmetec.rblive.data.SocialRepository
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

/** Joins the auth state and the repositories into one [AppUiState]; one method per user action. */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * These holders group the combined values so that each combine stays within the typed
     * overloads, which take at most five flows; their fields mirror fields of AppUiState.
     */
    data class Session(val user: FirebaseUser?, val profile: UserProfile?, val posts: List<SocialPost>, val bingo: BingoState)
    data class Extra(val stories: List<StoryItem>, val beats: List<SocialPost>, val liveChat: List<ChatLine>, val inbox: List<Conversation>)
    data class Sheets(
        val comments: List<Comment>,
        val thread: List<DirectMessage>,
        val openCommentsFor: String?,
        val openThread: Conversation?,
        val cashoutMessage: String?,
    )
    data class HomeBits(val cashouts: List<CashoutItem>, val friendRequests: List<FriendRequest>, val notifications: List<AppNotif>, val postError: String?)
    data class MeBits(val friendsCount: Int, val history: List<TxItem>, val meNotice: String?, val tickets: List<SupportTicket>)

    internal val auth = FirebaseAuth.getInstance()
    internal val bingoRepo = BingoRepository()
    internal val feedRepo = FeedRepository()
    internal val socialRepo = SocialRepository()

    /**
     * Each auth change sends the current user, and awaitClose removes the listener when collection
     * ends. Eager sharing with auth.currentUser as the start value gives a user before the first
     * callback.
     */
    private val user: StateFlow<FirebaseUser?> = callbackFlow {
        val listener = FirebaseAuth.AuthStateListener { trySend(it.currentUser) }
        auth.addAuthStateListener(listener)
        awaitClose { auth.removeAuthStateListener(listener) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, auth.currentUser)
    private val refresh = MutableStateFlow(0)
    /**
     * refreshFeed bumps refresh, and combining it with user re-emits the same user on each bump,
     * so flows built on refreshedUser rerun their latest block. Example: refresh going from 0 to 1
     * with the same user restarts the posts and cash-out subscriptions.
     */
    private val refreshedUser = combine(user, refresh) { u, _ -> u }

    private val openCommentsFor = MutableStateFlow<String?>(null)
    private val openThread = MutableStateFlow<Conversation?>(null)
    private val cashoutMessage = MutableStateFlow<String?>(null)
    private val posting = MutableStateFlow(false)
    private val signingIn = MutableStateFlow(false)
    private val signInError = MutableStateFlow("")
    private val leaderboardField = MutableStateFlow("points")
    private val leaderboard = MutableStateFlow(emptyList<RankRow>())
    private val tournaments = MutableStateFlow(emptyList<TournamentRow>())
    private val postError = MutableStateFlow<String?>(null)
    private val meNotice = MutableStateFlow<String?>(null)
    private val bingoNotice = MutableStateFlow<String?>(null)
    private val tickets = MutableStateFlow(emptyList<SupportTicket>())

    /**
     * Shared eagerly with a null start, so equipFrame and sendLiveChat can read profile.value
     * without collecting it.
     */
    private val profile = profileFlow(user).stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Runs block for each user from source and cancels the previous run when a new user arrives.
     * The cast to T is unchecked, so T must match what the block emits.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> relay(source: Flow<FirebaseUser?>, block: suspend (FlowCollector<Any>, FirebaseUser?) -> Unit): Flow<T> =
        source.transformLatest<FirebaseUser?, Any> { block(this, it) }.map { it as T }

    /**
     * Among these relays only posts follows refreshedUser; the others restart only on auth
     * changes.
     */
    private val posts = relay<List<SocialPost>>(refreshedUser) { c, u -> AppViewModelFeedFlatMap(this)(c, u) }
    /**
     * The notice from the bingo actions is copied into BingoState here, so it reaches BingoScreen
     * as bingo.notice. bingoNotice starts at null, so combine emits as soon as the first bingo
     * state arrives.
     */
    private val bingo = combine(user.transformLatest { AppViewModelBingoFlatMap(this@AppViewModel)(this, it) }, bingoNotice) { b, n ->
        b.copy(notice = n)
    }
    private val stories = relay<List<StoryItem>>(user) { c, u -> AppViewModelStoriesFlatMap(this)(c, u) }
    private val beats = relay<List<SocialPost>>(user) { c, u -> AppViewModelBeatsFlatMap(this)(c, u) }
    private val liveChat = relay<List<ChatLine>>(user) { c, u -> AppViewModelLiveChatFlatMap(this)(c, u) }
    private val inbox = relay<List<Conversation>>(user) { c, u -> AppViewModelInboxFlatMap(this)(c, u) }
    private val friendCount = relay<Int>(user) { c, u -> AppViewModelFriendCountFlatMap(this)(c, u) }
    private val history = relay<List<TxItem>>(user) { c, u -> AppViewModelHistoryFlatMap(this)(c, u) }

    /**
     * Restarts its block whenever openCommentsFor changes, so opening another post drops the
     * previous post's comments subscription.
     */
    @Suppress("UNCHECKED_CAST")
    private val comments = openCommentsFor.transformLatest<String?, Any> { AppViewModelCommentsFlatMap(this@AppViewModel)(this, it) }
        .map { it as List<Comment> }
    private val thread = openThread.flatMapLatest { threadFlatMapLatest(it) }

    /**
     * combine emits only after every source has emitted once, so state stays at the signed-out
     * default until all these flows, the repository ones included, have produced a value. Eager
     * sharing starts collection at construction.
     */
    val state: StateFlow<AppUiState> = combine(
        combine(
            combine(user, profile, posts, bingo) { u, p, po, b -> buildSession(u, p, po, b) },
            combine(stories, beats, liveChat, inbox) { s, b, l, i -> buildExtra(s, b, l, i) },
            combine(comments, thread, openCommentsFor, openThread, cashoutMessage) { c, t, oc, ot, cm -> buildSheets(c, t, oc, ot, cm) },
        ) { s, e, sh -> sessionExtraSheets(s, e, sh) },
        combine(posting, signingIn, signInError) { a, b, c -> flagsTriple(a, b, c) },
        combine(leaderboardField, leaderboard, tournaments) { n, r, t -> rankTournamentTriple(n, r, t) },
        combine(cashoutsFlow(refreshedUser), friendRequestsFlow(user), notificationsFlow(user), postError) { c, f, n, e -> buildHomeBits(c, f, n, e) },
        combine(friendCount, history, meNotice, tickets) { f, h, n, t -> buildMeBits(f, h, n, t) },
    ) { pack, flags, board, home, me -> combineUiState(pack, flags, board, home, me) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppUiState())

    init {
        viewModelScope.launch { profile.collect(AppViewModelProfileCollector(this@AppViewModel)) }
        // Tickets are loaded once per auth value rather than observed: they are emptied on
        // sign-out and otherwise change only when the user changes. collect finishes each load
        // before it takes the next value.
        viewModelScope.launch { user.collect { tickets.value = if (it == null) emptyList() else socialRepo.loadTickets() } }
    }

    /**
     * Launches in viewModelScope, so every action is cancelled when the view model is cleared, and
     * callers get Unit back with no handle.
     */
    private fun go(block: suspend CoroutineScope.() -> Unit) {
        viewModelScope.launch(block = block)
    }

    // ---- Sign-in ----
    fun signIn(webClientId: String) = go {
        // The flag and the cleared error are set before the token request, so the button disables
        // and any old error disappears at once.
        signingIn.value = true
        signInError.value = ""
        try {
            // A null token from the account chooser becomes SignInCancelled, so it takes the same
            // catch path as other failures.
            val token = AccountChooser.requestIdToken(webClientId) ?: throw SignInCancelled()
            val user = auth.signInWithCredential(GoogleAuthProvider.getCredential(token, null)).await().user!!
            // A first sign-in starts the profile from the Google account.
            val me = socialRepo.db.getReference("users").child(user.uid)
            // The profile is seeded only when users/uid has no name, so later sign-ins keep a name
            // the user has changed. The name falls back to "Player" and the photo to an empty
            // string.
            if (!me.child("name").get().await().exists()) {
                me.updateChildren(mapOf("name" to (user.displayName ?: "Player"), "photo" to user.photoUrl?.toString().orEmpty())).await()
            }
        } catch (e: Exception) {
            signInError.value = e.message.orEmpty()
        }
        signingIn.value = false
    }

    fun signOut() {
        // The open sheet and thread are cleared before signing out, so their subscriptions stop.
        // auth.signOut then makes the listener emit null, which switches every per-user flow and
        // sends the activity back to sign-in.
        openCommentsFor.value = null
        openThread.value = null
        auth.signOut()
    }

    // ---- Home ----
    fun createPost(
        text: String, mood: String?, image: Uri?, video: Uri?, visibility: String, pollQuestion: String?, pollOptions: List<String>?,
    ) = go {
        // The image and then the video upload one after the other, each only when given. A failure
        // in either skips createPost and sets postError to the message, or to "Could not post."
        // when there is none.
        posting.value = true
        postError.value = null
        try {
            val ctx = getApplication<Application>()
            val imageUrl = image?.let { feedRepo.uploadMedia(ctx, it, "image") }
            val videoUrl = video?.let { feedRepo.uploadMedia(ctx, it, "video") }
            feedRepo.createPost(text, mood, imageUrl, videoUrl, visibility, pollQuestion, pollOptions)
        } catch (e: Exception) {
            postError.value = e.message ?: "Could not post."
        }
        posting.value = false
    }

    fun like(post: SocialPost) = go { feedRepo.toggleLike(post) }
    fun react(post: SocialPost, emoji: String) = go { feedRepo.react(post, emoji) }
    fun toggleBookmark(postId: String) = go { feedRepo.toggleBookmark(postId) }
    fun deletePost(postId: String) = go { feedRepo.deletePost(postId) }
    fun votePoll(postId: String, option: Int) = go { feedRepo.votePoll(postId, option) }
    fun openComments(postId: String) { openCommentsFor.value = postId }
    fun closeComments() { openCommentsFor.value = null }
    /**
     * The post id is read when the coroutine runs; if no sheet is open, nothing is sent.
     */
    fun sendComment(text: String) = go { openCommentsFor.value?.let { socialRepo.addComment(it, text) } }
    fun addFriend(userId: String) = go { feedRepo.sendFriendRequest(userId) }
    fun acceptFriend(userId: String) = go { feedRepo.acceptFriend(userId) }
    fun declineFriend(userId: String) = go { feedRepo.declineFriend(userId) }
    fun markNotifsRead() = go { socialRepo.markNotifsRead() }
    fun deleteNotification(key: String) = go { socialRepo.deleteNotification(key) }
    fun markStorySeen(key: String) = go { socialRepo.markStorySeen(key) }
    fun addStory(text: String) = go { socialRepo.publishTextStory(text) }
    fun refreshFeed() { refresh.value++ }

    // ---- Bingo ----
    fun newCard() = go { bingoRepo.generateNewCard() }
    /**
     * Each of these bingo calls stores the repository's returned text in bingoNotice, replacing
     * the previous notice; newCard leaves the notice as it is.
     */
    fun buyExtraCard() = go { bingoNotice.value = bingoRepo.buyExtraCard() }
    fun changeExtraCard(index: Int) = go { bingoNotice.value = bingoRepo.changeExtraCard(index) }
    fun setSkip(skip: Boolean) = go { bingoNotice.value = bingoRepo.setSkip(skip) }
    fun submitSponsor(amount: Long) = go { bingoNotice.value = bingoRepo.submitSponsor(amount) }
    fun loadLeaderboard(field: String) = go {
        // The field is set first so the selected chip changes at once; the previous rows stay on
        // screen until the load returns.
        leaderboardField.value = field
        leaderboard.value = bingoRepo.loadLeaderboard(field)
    }
    fun loadTournaments() = go { tournaments.value = bingoRepo.loadTournaments() }

    // ---- Store ----
    fun cashout(method: String, account: String, accountName: String, pesos: Double) = go {
        // A null result from submitCashout is shown as the sent message; any other string is shown
        // as returned.
        cashoutMessage.value = socialRepo.submitCashout(method, account, accountName, pesos) ?: "Cash-out request sent! Processing 24–48 hours."
    }
    fun buyOrEquipSkin(skinId: String, price: Long) = go { cashoutMessage.value = socialRepo.buyOrEquipSkin(skinId, price) }

    // ---- Me ----
    fun saveProfile(name: String, bio: String, photo: Uri?, cover: Uri?) = go {
        val ctx = getApplication<Application>()
        // Photo and cover upload in turn, each only when given, and their URLs (or null) go to
        // saveProfile.
        feedRepo.saveProfile(name, bio, photo?.let { feedRepo.uploadMedia(ctx, it, "image") }, cover?.let { feedRepo.uploadMedia(ctx, it, "image") })
    }
    fun claimReferral(code: String) = go { meNotice.value = feedRepo.claimReferral(code) }
    fun requestVerification() = go { meNotice.value = feedRepo.requestVerification() }
    fun clearMeNotice() { meNotice.value = null }
    fun equipFrame(skinId: String) = go {
        // Equips only a skin listed in the current profile's ownedSkins, at price 0; if no profile
        // is loaded, nothing happens. The result goes to meNotice, not cashoutMessage.
        if (profile.value?.ownedSkins?.contains(skinId) == true) meNotice.value = socialRepo.buyOrEquipSkin(skinId, 0)
    }
    /**
     * Takes the post id directly, so unlike sendComment it works without the comments sheet open.
     */
    fun commentWall(postId: String, text: String) = go { socialRepo.addComment(postId, text) }

    // ---- Chat ----
    fun openThread(conversation: Conversation) { openThread.value = conversation }
    fun closeThread() { openThread.value = null }
    /**
     * Sends to the open conversation's partnerUid; if no thread is open, it does nothing.
     */
    fun sendPm(text: String) = go { openThread.value?.let { socialRepo.sendPm(it.partnerUid, text) } }
    fun sendLiveChat(text: String) = go {
        val me = profile.value
        // While the profile is not loaded, the sender's name falls back to "Player" and the photo
        // to an empty string.
        socialRepo.sendLiveChat(text, me?.name ?: "Player", me?.photo.orEmpty())
    }
}
