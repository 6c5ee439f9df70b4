/*
 * Shows the signed-in user's profile in one scrolling column. It holds the header and stats, an
 * optional notice, route chips and a profile editor. Below come referral and verification
 * controls, owned frames, the user's own posts with their comments, coin history and sign-out.
 * Profile, posts, history and comments come in as parameters and every change leaves through
 * callbacks; only the edit fields, picked images, referral code and the post whose comments are
 * open are kept here. Opening comments records that post, so the comment sheet drawn after the
 * column sends new comments to it through onCommentWall.
 */
package online.ixmetec.rblive.ui.me

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.ixmetec.rblive.model.Comment
import online.ixmetec.rblive.model.SocialPost
import online.ixmetec.rblive.model.TxItem
import online.ixmetec.rblive.model.UserProfile
import online.ixmetec.rblive.ui.home.Avatar
import online.ixmetec.rblive.ui.home.Chip
import online.ixmetec.rblive.ui.home.CommentsSheet
import online.ixmetec.rblive.ui.home.rememberUrlImage
import online.ixmetec.rblive.ui.theme.Like
import online.ixmetec.rblive.ui.theme.Surface1
import online.ixmetec.rblive.ui.theme.bg
import online.ixmetec.rblive.ui.theme.gold
import online.ixmetec.rblive.ui.theme.text1
import online.ixmetec.rblive.ui.theme.text2

/** The signed-in user's profile, wall, coin history and settings. */
@Composable
fun MeScreen(
    profile: UserProfile?,
    posts: List<SocialPost>,
    friendsCount: Int,
    history: List<TxItem>,
    meNotice: String?,
    openStore: () -> Unit,
    openInbox: () -> Unit,
    openLiveChat: () -> Unit,
    onOpenPublicChat: () -> Unit,
    onSignOut: () -> Unit,
    onSaveProfile: (String, String, Uri?, Uri?) -> Unit,
    onClaimReferral: (String) -> Unit,
    onRequestVerification: () -> Unit,
    onClearNotice: () -> Unit,
    onEquipFrame: (String) -> Unit,
    comments: List<Comment>,
    commentsOpen: Boolean,
    onOpenComments: (String) -> Unit,
    onCloseComments: () -> Unit,
    onCommentWall: (String, String) -> Unit,
) {
    val me = profile ?: UserProfile()
    // The fields are keyed on the profile's values. When a different name or bio arrives, the
    // field resets to it and unsaved edits are dropped; until then, typing is kept.
    var name by remember(me.name) { mutableStateOf(me.name) }
    var bio by remember(me.bio) { mutableStateOf(me.bio) }
    // Picked photo and cover are held as URIs until Save, which passes them along and then clears
    // them.
    var photo by remember { mutableStateOf<Uri?>(null) }
    var cover by remember { mutableStateOf<Uri?>(null) }
    var code by remember { mutableStateOf("") }
    var wallPost by remember { mutableStateOf<String?>(null) }
    // A cancelled pick returns null and keeps any earlier choice.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) photo = it }
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) cover = it }
    val fieldColors = OutlinedTextFieldDefaults.colors(focusedTextColor = text1, unfocusedTextColor = text1)
    // Only posts whose uid matches the user's are listed, taken from whatever list the caller
    // passes.
    val mine = posts.filter { it.uid == me.uid }

    // The column scrolls as a whole and is not lazy, so every post and transaction row is composed
    // at once.
    Column(Modifier.fillMaxSize().background(bg).verticalScroll(rememberScrollState())) {
        rememberUrlImage(me.cover)?.let { Image(it, "Cover", Modifier.fillMaxWidth().height(120.dp), contentScale = ContentScale.Crop) }
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(me.photo, me.name, 64.dp)
                Column(Modifier.padding(start = 12.dp)) {
                    Text(me.name + if (me.verified) " ✔" else "", color = text1, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    Text(me.displayHandle, color = text2)
                    if (me.bio.isNotBlank()) Text(me.bio, color = text1)
                }
            }
            // "%,d" adds grouping separators for the default locale, so 12345 points shows as
            // "12,345 pts".
            Text("${"%,d".format(me.points)} pts · ${me.bingoWins} wins · ${me.loginStreak}-day streak · $friendsCount friends", color = gold,
                modifier = Modifier.padding(vertical = 8.dp))
            // A blank referral code shows a dash.
            Text("Referral code: ${me.refCode.ifBlank { "—" }} · ${me.referralCount} referred", color = text2)
            meNotice?.let {
                Row(Modifier.padding(vertical = 8.dp).clip(RoundedCornerShape(10.dp)).background(Surface1).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(it, color = text1, modifier = Modifier.weight(1f))
                    Chip("Dismiss") { onClearNotice() }
                }
            }
            Row(Modifier.padding(vertical = 8.dp)) {
                Chip("Store") { openStore() }
                Chip("Inbox") { openInbox() }
                Chip("Live chat") { openLiveChat() }
                Chip("Messages") { onOpenPublicChat() }
            }

            Section("Edit profile")
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, colors = fieldColors)
            OutlinedTextField(bio, { bio = it }, Modifier.fillMaxWidth(), label = { Text("Bio") }, colors = fieldColors)
            Row(Modifier.padding(vertical = 6.dp)) {
                Chip(if (photo == null) "Pick photo" else "Photo picked", photo != null) { pickPhoto.launch("image/*") }
                Chip(if (cover == null) "Pick cover" else "Cover picked", cover != null) { pickCover.launch("image/*") }
                // Save always sends the trimmed name and bio, even when unchanged, with null for
                // any image not picked. Clearing the URIs afterwards turns the chips back to
                // "Pick".
                Chip("Save profile", true) { onSaveProfile(name.trim(), bio.trim(), photo, cover); photo = null; cover = null }
            }

            Section("Referral and verification")
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(code, { code = it }, Modifier.weight(1f), label = { Text("Friend's code") }, colors = fieldColors)
                // The code is sent exactly as typed, without trimming, and the field is not
                // cleared.
                Chip("Claim", true) { onClaimReferral(code) }
            }
            Row(Modifier.padding(vertical = 6.dp)) { Chip("Request verification") { onRequestVerification() } }

            Section("Frames")
            // There is one chip per owned frame id. The equipped one is lit and marked with ✓, and
            // tapping it still sends its id.
            Row { me.ownedSkins.forEach { id -> Chip(if (id == me.equippedSkin) "$id ✓" else id, id == me.equippedSkin) { onEquipFrame(id) } } }

            Section("My posts")
            if (mine.isEmpty()) Text("No posts yet.", color = text2)
            mine.forEach { p ->
                Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(10.dp)).background(Surface1).padding(10.dp)) {
                    Text(p.content, color = text1)
                    // The post's key is stored before onOpenComments, so sends from the sheet
                    // below go to this post.
                    Chip("Comments ${p.commentCount}") { wallPost = p.key; onOpenComments(p.key) }
                }
            }

            Section("Coin history")
            if (history.isEmpty()) Text("No transactions yet.", color = text2)
            history.forEach { tx ->
                Row(Modifier.padding(vertical = 2.dp)) {
                    Text(tx.title, color = text1, modifier = Modifier.weight(1f))
                    // Amounts are strings. One starting with "-", such as "-50", shows in Like;
                    // anything else, such as "+20" or "50", shows in gold.
                    Text(tx.amount, color = if (tx.amount.startsWith("-")) Like else gold)
                }
            }
            Spacer(Modifier.height(16.dp))
            Chip("Sign out") { onSignOut() }
            Spacer(Modifier.height(24.dp))
        }
    }
    // Sent comments go to onCommentWall with the stored post key. If no post was opened from this
    // screen, sending does nothing.
    if (commentsOpen) CommentsSheet(comments, { text -> wallPost?.let { onCommentWall(it, text) } }, onCloseComments)
}

@Composable
private fun Section(title: String) {
    Text(title, color = text1, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.padding(top = 16.dp, bottom = 6.dp))
}
