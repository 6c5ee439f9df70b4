/*
 * Provides shared pieces for the home screens. An image loader turns an http(s) or data: URL into
 * a bitmap on a background thread, and an avatar is built on it. A small clickable chip serves as
 * the app's button and toggle, and larger blocks cover comments, feed sorting, the story strip and
 * the post composer. The blocks only draw the values passed in and report every tap or edit
 * through callbacks, so the caller owns all state, including the composer's draft, mood,
 * visibility, poll and attachments.
 */
package online.ixmetec.rblive.ui.home

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.ixmetec.rblive.model.Comment
import online.ixmetec.rblive.model.StoryItem
import online.ixmetec.rblive.model.UserProfile
import online.ixmetec.rblive.ui.theme.Surface1
import online.ixmetec.rblive.ui.theme.accent
import online.ixmetec.rblive.ui.theme.gold
import online.ixmetec.rblive.ui.theme.text1
import online.ixmetec.rblive.ui.theme.text2
import online.ixmetec.rblive.ui.theme.text3
import java.net.URL

/** Decodes an http(s) or data: image URL off the main thread; null until loaded or when it can't be read. */
@Composable
internal fun rememberUrlImage(url: String?): ImageBitmap? {
    // The producer restarts whenever url changes. For a null or blank url it returns at once, and
    // that run sets no value.
    val image by produceState<ImageBitmap?>(null, url) {
        if (url.isNullOrBlank()) return@produceState
        value = withContext(Dispatchers.IO) {
            runCatching {
                // For a data: URL, everything after the first comma is read as Base64, so
                // "data:image/png;base64,AAAA" decodes "AAAA". Any other string is fetched as a
                // URL, which blocks, hence the IO dispatcher.
                val bytes = if (url.startsWith("data:")) Base64.decode(url.substringAfter(','), Base64.DEFAULT) else URL(url).readBytes()
                // decodeByteArray gives null for bytes it cannot decode, and runCatching turns
                // exceptions from bad Base64, a malformed URL or a failed fetch into null. Callers
                // therefore get either a bitmap or null.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }
    }
    return image
}

/** The photo, or while there is none a plain disc with the name's initial. */
@Composable
internal fun Avatar(photo: String, name: String, size: Dp = 40.dp) {
    val image = rememberUrlImage(photo)
    // Clip comes before background, so both the photo and the fallback letter are cut to a circle
    // of the given size.
    Box(Modifier.size(size).clip(CircleShape).background(accent), contentAlignment = Alignment.Center) {
        // The letter is 40% of the size: the default 40.dp gives 16.sp and a 28.dp avatar gives
        // 11.2.sp. An empty name leaves a plain disc with no letter.
        if (image != null) Image(image, name, Modifier.size(size), contentScale = ContentScale.Crop)
        else Text(name.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.4f).sp)
    }
}

@Composable
internal fun CommentItem(c: Comment) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
        Avatar(c.authorPhoto, c.authorName, 32.dp)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(c.authorName, color = text1, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            Text(c.text, color = text1, fontSize = 14.sp)
        }
    }
}

@Composable
internal fun FeedToolbar(sort: String, onSort: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Feed", color = text1, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // A chip lights when sort equals its key, "latest" or "top", and it passes that key, not
        // the label, to onSort.
        listOf("latest" to "Latest", "top" to "Top").forEach { (key, label) -> Chip(label, sort == key) { onSort(key) } }
    }
}

@Composable
internal fun Chip(label: String, on: Boolean = false, onClick: () -> Unit) {
    // The end padding comes before clip and clickable, so the 6.dp gap is outside both the rounded
    // fill and the touch area. The later padding lies inside both.
    Text(
        label,
        Modifier.padding(end = 6.dp).clip(RoundedCornerShape(10.dp)).background(if (on) accent else Surface1)
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
        color = if (on) Color.White else text2, fontSize = 12.sp, fontWeight = FontWeight.Bold,
    )
}

@Composable
internal fun StoriesRow(me: UserProfile, stories: List<StoryItem>, onCreateStoryClick: () -> Unit, onStoryClick: (StoryItem) -> Unit) {
    LazyRow(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The add-story tile always comes first, even when there are no stories.
        item { with(AddStoryItem(onCreateStoryClick, me)) { invoke() } }
        // Stories are keyed by their key, which must be unique within the list.
        items(stories.size, key = { stories[it].key }, contentType = StoriesRowContentType({ "story" }, stories)) { i ->
            val story = stories[i]
            Column(Modifier.clickable(onClick = OpenStoryAction(onStoryClick, story)), horizontalAlignment = Alignment.CenterHorizontally) {
                // A 62.dp ring around a 54.dp avatar leaves 4.dp per side: 3.dp of border and a
                // 1.dp gap. Unseen stories get a gold ring and seen ones get text3.
                Box(Modifier.size(62.dp).border(3.dp, if (story.seen) text3 else gold, CircleShape), contentAlignment = Alignment.Center) {
                    Avatar(story.authorPhoto, story.authorName, 54.dp)
                }
                Spacer(Modifier.height(6.dp))
                // Names are cut to their first 10 characters.
                Text(story.authorName.take(10), color = text2, fontSize = 11.sp)
            }
        }
    }
}

private val moods = listOf("😊", "😎", "🥳", "😢", "😡")

@Composable
internal fun Composer(
    me: UserProfile,
    draft: String, onDraftChange: (String) -> Unit,
    mood: String?, onMoodChange: (String) -> Unit,
    visibility: String, onVisibilityCycle: () -> Unit,
    imageUri: Uri?, videoUri: Uri?, onClearImage: () -> Unit, onClearVideo: () -> Unit,
    onPickImage: () -> Unit, onPickVideo: () -> Unit,
    showPoll: Boolean, onTogglePoll: () -> Unit,
    pollQ: String, onPollQChange: (String) -> Unit,
    pollOpts: List<String>, onPollOptsChange: (List<String>) -> Unit,
    posting: Boolean, postError: String?,
    onSubmit: () -> Unit,
) {
    val fieldColors = OutlinedTextFieldDefaults.colors(focusedTextColor = text1, unfocusedTextColor = text1)
    Column(Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(14.dp)).background(Surface1).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(me.photo, me.name)
            Spacer(Modifier.width(8.dp))
            OutlinedTextField(draft, onDraftChange, Modifier.weight(1f), placeholder = { Text("What's on your mind?", color = text3) }, colors = fieldColors)
        }
        // A mood chip lights when it equals mood, and tapping it reports that emoji. Nothing here
        // clears a mood once it is picked.
        Row(Modifier.padding(top = 8.dp)) { moods.forEach { m -> Chip(m, mood == m) { onMoodChange(m) } } }
        Row(Modifier.padding(top = 8.dp)) {
            Chip("Photo") { onPickImage() }
            Chip("Video") { onPickVideo() }
            Chip("Poll", showPoll) { onTogglePoll() }
            // Any visibility other than "friends" or "private" is labelled Public.
            Chip(when (visibility) { "friends" -> "Friends"; "private" -> "Only me"; else -> "Public" }) { onVisibilityCycle() }
        }
        if (imageUri != null) Row { Text("Photo attached", color = text2); Chip("Remove photo") { onClearImage() } }
        if (videoUri != null) Row { Text("Video attached", color = text2); Chip("Remove video") { onClearVideo() } }
        if (showPoll) {
            OutlinedTextField(pollQ, onPollQChange, Modifier.fillMaxWidth(), label = { Text("Poll question") }, colors = fieldColors)
            // Editing option i copies the list, replaces entry i and passes the whole new list up.
            // The field only shows the edit once the caller stores that list and recomposes.
            pollOpts.forEachIndexed { i, opt ->
                OutlinedTextField(opt, { v -> onPollOptsChange(pollOpts.toMutableList().also { it[i] = v }) }, Modifier.fillMaxWidth(),
                    label = { Text("Option ${i + 1}") }, colors = fieldColors)
            }
            // New options start empty, and the chip hides at four options, so this control never
            // grows the list past four.
            if (pollOpts.size < 4) Chip("Add option") { onPollOptsChange(pollOpts + "") }
        }
        if (!postError.isNullOrBlank()) Text(postError, color = Color(0xFFFB7185))
        // Posting needs text, a photo or a video; a poll alone leaves the button off. The button
        // is also off while posting is true, so no second submit can start during one in progress.
        Button(
            onClick = onSubmit,
            enabled = !posting && (draft.isNotBlank() || imageUri != null || videoUri != null),
            modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = accent),
        ) { Text(if (posting) "Posting…" else "Post", color = Color.White) }
    }
}
