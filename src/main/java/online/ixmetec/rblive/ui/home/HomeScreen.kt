/*
 * Builds the home feed as one lazy list. It starts with a header holding the notification toggle,
 * refresh and route chips, then optional cash-out, friend-request and notification blocks, then
 * the story strip, the composer, the sort bar and the posts. Data arrives as parameters and every
 * action leaves through callbacks. Short-lived UI state is remembered here and handed to the list
 * items: the composer's draft and attachments, the sort key, the open reaction picker, the
 * notification panel, and the story being viewed or written. After the list come the comments
 * sheet, shown while the caller sets commentsOpen, and two story dialogs, each shown while its
 * state is non-null and closed by setting it back to null.
 */
package online.ixmetec.rblive.ui.home

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import online.ixmetec.rblive.data.SocialPostTimestampDescending
import online.ixmetec.rblive.model.AppNotif
import online.ixmetec.rblive.model.CashoutItem
import online.ixmetec.rblive.model.Comment
import online.ixmetec.rblive.model.FriendRequest
import online.ixmetec.rblive.model.SocialPost
import online.ixmetec.rblive.model.StoryItem
import online.ixmetec.rblive.model.UserProfile
import online.ixmetec.rblive.ui.theme.Like
import online.ixmetec.rblive.ui.theme.Surface1
import online.ixmetec.rblive.ui.theme.bg
import online.ixmetec.rblive.ui.theme.gold
import online.ixmetec.rblive.ui.theme.text1
import online.ixmetec.rblive.ui.theme.text2

/** The feed with the composer, stories, friend requests, notifications, cash-outs and links to the other routes. */
@Composable
fun HomeScreen(
    profile: UserProfile?, posts: List<SocialPost>, stories: List<StoryItem>,
    comments: List<Comment>, commentsOpen: Boolean,
    posting: Boolean, cashouts: List<CashoutItem>,
    friendRequests: List<FriendRequest>, notifications: List<AppNotif>,
    inboxCount: Int, postError: String?,
    onPost: (String, String?, Uri?, Uri?, String, String?, List<String>?) -> Unit, onLike: (SocialPost) -> Unit,
    onSendComment: (String) -> Unit, onOpenComments: (String) -> Unit,
    onDeletePost: (String) -> Unit,
    onMarkStorySeen: (String) -> Unit, onCloseComments: () -> Unit,
    onMarkNotifsRead: () -> Unit, onAddFriend: (String) -> Unit,
    @Suppress("UNUSED_PARAMETER") onCashout: (String, String, String, Double) -> Unit,
    onAcceptFriend: (String) -> Unit, onDeclineFriend: (String) -> Unit,
    onAddStory: (String) -> Unit, onDeleteNotification: (String) -> Unit,
    onNavigate: (String) -> Unit,
    onRefresh: () -> Unit,
    onReact: (SocialPost, String) -> Unit, onToggleBookmark: (String) -> Unit, onVotePoll: (String, Int) -> Unit,
) {
    // With no profile, a default UserProfile is used, so everything below can read me without null
    // checks.
    val me = profile ?: UserProfile()
    // The composer's values are MutableState objects handed to HomeScreenPostItem. They use plain
    // remember, so they survive recomposition but not the screen leaving composition.
    val draft = remember { mutableStateOf("") }
    val mood = remember { mutableStateOf<String?>(null) }
    val visibility = remember { mutableStateOf("public") }
    val imageUri = remember { mutableStateOf<Uri?>(null) }
    val videoUri = remember { mutableStateOf<Uri?>(null) }
    val showPoll = remember { mutableStateOf(false) }
    val pollQ = remember { mutableStateOf("") }
    // A new poll starts with two empty options.
    val pollOpts = remember { mutableStateOf(listOf("", "")) }
    // GetContent returns null when picking is cancelled, and in that case any earlier attachment
    // is kept.
    val photoPick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) imageUri.value = it }
    val videoPick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) videoUri.value = it }
    val viewing = remember { mutableStateOf<StoryItem?>(null) }
    // The story editor is open while the draft is not null; HomeScreenStoriesItem opens it by writing "".
    val storyDraft = remember { mutableStateOf<String?>(null) }
    // Gives the story item a non-null String view of storyDraft. Reading maps null (editor closed)
    // to "". Any write, including "", stores a non-null value and so opens the editor dialog
    // below. It is remembered without keys, so the same object wraps the same state for the
    // screen's lifetime.
    val storyDraftDelegate = remember {
        object : MutableState<String> {
            override var value: String
                get() = storyDraft.value.orEmpty()
                set(v) { storyDraft.value = v }
            /**
             * component1 and component2 let the object be destructured as (text, setText), just
             * like a state from mutableStateOf.
             */
            override fun component1() = value
            override fun component2(): (String) -> Unit = { value = it }
        }
    }
    val sort = remember { mutableStateOf("latest") }
    // Holds the key of the post whose reaction picker is open, or null when none is.
    val reactFor = remember { mutableStateOf<String?>(null) }
    val showNotifs = remember { mutableStateOf(false) }
    // The list is re-sorted on every recomposition. "top" orders by likes, highest first, and the
    // stable sort keeps equal counts in their incoming order. Any other key uses the
    // SocialPostTimestampDescending comparator.
    val sorted = if (sort.value == "top") posts.sortedByDescending { it.likes } else posts.sortedWith(SocialPostTimestampDescending())
    val ctx = LocalContext.current

    LazyColumn(Modifier.fillMaxSize().background(bg).testTag("feed")) {
        item {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("RB Live", color = text1, fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                    // The bell counts unread notifications: 5 notifications with 2 read show "🔔
                    // 3". The chip is lit while the panel is open.
                    Chip("🔔 ${notifications.count { !it.read }}", showNotifs.value) { showNotifs.value = !showNotifs.value }
                    Chip("Refresh") { onRefresh() }
                }
                LazyRow(Modifier.padding(top = 8.dp)) {
                    item { Chip("Bingo") { onNavigate("bingo") } }
                    item { Chip("Games") { onNavigate("games") } }
                    item { Chip("Store") { onNavigate("store") } }
                    // Routes go to onNavigate as plain strings that the caller must recognise.
                    item { Chip("Inbox ($inboxCount)") { onNavigate("inbox") } }
                    item { Chip("Live chat") { onNavigate("livechat") } }
                    item { Chip("Beats") { onNavigate("beats") } }
                }
            }
        }
        // Each optional block is a single list item. It is added only when it has content, or, for
        // notifications, while the panel is open.
        if (cashouts.isNotEmpty()) item {
            Column(Modifier.padding(horizontal = 16.dp)) {
                Text("Recent cash-outs", color = gold, fontWeight = FontWeight.Bold)
                LazyRow {
                    // Amounts are formatted to two decimals, so 150.5 shows as "₱150.50". A method
                    // of "maya" shows Maya and any other value shows GCash. The chip's click does
                    // nothing.
                    items(cashouts) { c ->
                        Chip("${c.name} ₱${"%.2f".format(c.amount)} · ${if (c.method == "maya") "Maya" else "GCash"}") {}
                    }
                }
            }
        }
        if (friendRequests.isNotEmpty()) item {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text("Friend requests", color = text1, fontWeight = FontWeight.Bold)
                // Requests are laid out with forEach inside one item, so the whole block is
                // composed at once rather than lazily.
                friendRequests.forEach { r ->
                    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(r.photo, r.name, 32.dp)
                        Text(r.name, color = text1, modifier = Modifier.padding(horizontal = 8.dp).weight(1f))
                        Chip("Accept", true) { onAcceptFriend(r.uid) }
                        Chip("Decline") { onDeclineFriend(r.uid) }
                    }
                }
            }
        }
        if (showNotifs.value) item {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Notifications", color = text1, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Chip("Mark all read") { onMarkNotifsRead() }
                }
                if (notifications.isEmpty()) Text("No notifications yet.", color = text2)
                notifications.forEach { n ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Unread notifications get a leading bullet and the brighter colour; read
                        // ones get neither.
                        Text((if (n.read) "" else "• ") + n.msg, color = if (n.read) text2 else text1, modifier = Modifier.weight(1f))
                        Chip("Delete") { onDeleteNotification(n.key) }
                    }
                }
            }
        }
        // viewing and the story-draft view are passed in, so the story strip can open the two
        // dialogs drawn below.
        item { with(HomeScreenStoriesItem(me, stories, onMarkStorySeen, storyDraftDelegate, viewing)) { invoke() } }
        item {
            with(HomeScreenPostItem(me, photoPick, videoPick, posting, postError, onPost, draft, mood, visibility, imageUri, videoUri, showPoll, pollQ, pollOpts)) {
                invoke()
            }
        }
        item { SortToolbarItem(sort)(this) }
        if (sorted.isEmpty()) item { Text("No posts yet. Say hello!", color = text2, modifier = Modifier.padding(16.dp)) }
        // Posts are keyed by their key, which must be unique within the list, or Compose rejects
        // it.
        items(sorted.size, key = { sorted[it].key }, contentType = ItemsContentTypeLookup({ "post" }, sorted)) { i ->
            val post = sorted[i]
            // Every card gets me, the one shared reactFor state, and a share action bound to this
            // post and the context.
            PostCard(post, me, reactFor, onLike, onReact, onOpenComments, onDeletePost, onToggleBookmark, onAddFriend, onVotePoll, ShareAction(ctx, post))
        }
    }

    if (commentsOpen) CommentsSheet(comments, onSendComment, onCloseComments)
    // Dismissing by back or by tapping outside clears viewing, just as Close does.
    viewing.value?.let { story ->
        Dialog(onDismissRequest = { viewing.value = null }) {
            Column(Modifier.clip(RoundedCornerShape(16.dp)).background(Surface1).padding(20.dp).fillMaxWidth()) {
                Text(story.authorName, color = gold, fontWeight = FontWeight.Bold)
                Text(story.text, color = text1, fontSize = 20.sp, modifier = Modifier.padding(vertical = 16.dp))
                Chip("Close") { viewing.value = null }
            }
        }
    }
    // text is the draft at this composition. Each edit writes back to storyDraft, which recomposes
    // the dialog with the new text.
    storyDraft.value?.let { text ->
        Dialog(onDismissRequest = { storyDraft.value = null }) {
            Column(Modifier.clip(RoundedCornerShape(16.dp)).background(Surface1).padding(20.dp).fillMaxWidth()) {
                Text("New story", color = text1, fontWeight = FontWeight.Bold)
                OutlinedTextField(text, { storyDraft.value = it }, Modifier.fillMaxWidth(), label = { Text("Story text") })
                Row(Modifier.padding(top = 8.dp)) {
                    // The text is trimmed, so "  hi " is shared as "hi". A blank story is not
                    // sent, and either way the dialog closes.
                    Chip("Share story", true) { if (text.isNotBlank()) onAddStory(text.trim()); storyDraft.value = null }
                    Chip("Cancel") { storyDraft.value = null }
                }
            }
        }
    }
}

@Composable
private fun PostCard(
    post: SocialPost, me: UserProfile, reactFor: MutableState<String?>,
    onLike: (SocialPost) -> Unit, onReact: (SocialPost, String) -> Unit, onOpenComments: (String) -> Unit,
    onDeletePost: (String) -> Unit, onToggleBookmark: (String) -> Unit, onAddFriend: (String) -> Unit,
    onVotePoll: (String, Int) -> Unit, onShare: () -> Unit,
) {
    // The tag is "post:" followed by the post's key, so tests can find each card.
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).clip(RoundedCornerShape(14.dp)).background(Surface1).padding(12.dp).testTag("post:${post.key}")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(post.authorPhoto, post.authorName)
            Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                // listOfNotNull drops a missing handle, visibility or mood, so no stray separators
                // appear. A post with only a visibility shows just that word.
                Text(post.authorName + if (post.authorVerified) " ✔" else "", color = text1, fontWeight = FontWeight.Bold)
                Text(listOfNotNull(post.handle, post.visibility, post.mood).joinToString(" · "), color = text2, fontSize = 12.sp)
            }
            // Own posts get Delete. Other authors get Add friend unless they are already a friend,
            // in which case neither chip shows.
            if (post.uid == me.uid) Chip("Delete") { DeletePostAction(onDeletePost, post)() }
            else if (!post.isFriend) Chip("Add friend") { AddFriendAction(onAddFriend, post)() }
        }
        if (post.content.isNotBlank()) Text(post.content, color = text1, modifier = Modifier.padding(vertical = 8.dp))
        // The photo appears only once it is decoded; while loading or after a failure nothing is
        // drawn. It is cropped to full width, at most 320.dp tall.
        rememberUrlImage(post.image)?.let { Image(it, "Post photo", Modifier.fillMaxWidth().heightIn(max = 320.dp), contentScale = ContentScale.Crop) }
        // A video is only labelled here, not played.
        if (post.video != null) Text("Video", color = text2)
        post.poll?.let { poll ->
            val counts = poll.counts()
            val vote = VotePollAction(onVotePoll, post)
            Text(poll.question, color = text1, fontWeight = FontWeight.Bold)
            // An option is marked as the user's when votes maps their uid to its index. With no
            // entry for the uid, no option is marked.
            poll.options.forEachIndexed { i, option ->
                val mine = poll.votes[me.uid] == i
                Chip("${if (mine) "✓ " else ""}$option · ${counts[i]}", mine) { vote(i) }
            }
            Text("${poll.total()} votes", color = text2, fontSize = 12.sp)
        }
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Shows the user's reaction emoji, or ♡ when there is none, followed by the like
            // count. Reacting with 😂 on 12 likes shows "😂 12" in Like.
            Text("${post.myReaction ?: "♡"} ${post.likes}", color = if (post.myReaction != null) Like else text2,
                modifier = Modifier.clickable(onClick = LikeAction(onLike, post)).padding(end = 10.dp))
            Chip("React") { ToggleReactAction(post, reactFor)() }
            Chip("Comments ${post.commentCount}") { OpenCommentsAction(onOpenComments, post)() }
            Chip(if (post.bookmarked) "Saved" else "Save", post.bookmarked) { BookmarkAction(onToggleBookmark, post)() }
            Chip("Share") { onShare() }
        }
        // Only the post whose key matches reactFor shows the picker. reactFor holds a single key,
        // so at most one picker is open at a time.
        if (reactFor.value == post.key) Row {
            val picked = ReactionPicked(onReact, post, reactFor)
            listOf("❤️", "😂", "😮", "😢", "😡", "👍").forEach { e -> Text(e, fontSize = 22.sp, modifier = Modifier.clickable { picked(e) }.padding(4.dp)) }
        }
    }
}
