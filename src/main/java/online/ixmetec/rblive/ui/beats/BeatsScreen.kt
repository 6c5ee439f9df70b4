/*
 * Renders a full-screen vertical feed of SocialPost videos, one post per page. Each page shows the
 * author and caption in the lower left and like, comment and share actions in the lower right, and
 * a round button in the top corner picks a video to upload. Like, comment and upload go to the
 * caller's callbacks (the whole post, only its key, and the picked Uri); share is handled here
 * with a system chooser. An empty list shows a placeholder instead of the pager, and the upload
 * button is drawn in both cases.
 */
package online.ixmetec.rblive.ui.beats

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import online.ixmetec.rblive.model.SocialPost
import online.ixmetec.rblive.ui.theme.accent
import online.ixmetec.rblive.ui.theme.bg
import online.ixmetec.rblive.ui.theme.text1
import online.ixmetec.rblive.ui.theme.text2

// ── Beats = vertical video feed, one post per page.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BeatsScreen(
    beats: List<SocialPost>,
    onLike: (SocialPost) -> Unit = {},
    onComment: (String) -> Unit = {},
    onUpload: (Uri) -> Unit = {},
) {
    val ctx = LocalContext.current
    // GetContent hands back null when the user backs out of the picker, so onUpload runs only when
    // a file was actually chosen.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onUpload(uri)
    }
    // Children of this Box draw in order, so the upload button declared last sits on top of both
    // the pager and the empty placeholder.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (beats.isEmpty()) {
            Box(Modifier.fillMaxSize().background(bg), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("For You", color = text1, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(8.dp))
                    Text("No Beats yet. Upload a video.", color = text2)
                }
            }
        } else {
            // The page count is read through a lambda, so the pager follows the list length; with
            // 3 posts the pages are 0 to 2 and beats[page] stays in range.
            val pager = rememberPagerState { beats.size }
            VerticalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
                val b = beats[page]
                Box(Modifier.fillMaxSize()) {
                    // Only a video value starting with "http" gets loaded; a null video becomes an
                    // empty string and, like any other value, leaves the VideoView without a
                    // source.
                    AndroidView(
                        factory = { c ->
                            VideoView(c).apply { layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
                        },
                        modifier = Modifier.fillMaxSize(),
                        update = { vv ->
                            val u = b.video.orEmpty()
                            if (u.startsWith("http")) {
                                vv.setVideoURI(Uri.parse(u))
                                // Playback starts only after the player is prepared, and looping
                                // is set on that player so the clip restarts when it ends.
                                vv.setOnPreparedListener { it.isLooping = true; vv.start() }
                            }
                        }
                    )
                    // Bottom overlay + right actions
                    Column(Modifier.align(Alignment.BottomStart).padding(16.dp).fillMaxWidth(0.72f)) {
                        Text(b.authorName, color = Color.White, fontSize = 16.sp,
                            fontWeight = FontWeight.Bold)
                        Text(b.content, color = Color.White, fontSize = 14.sp)
                    }
                    Column(
                        Modifier.align(Alignment.BottomEnd).padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The like and comment counts are shown exactly as stored on the post.
                        BeatAction("♥", b.likes.toString(), { onLike(b) })
                        Spacer(Modifier.height(14.dp))
                        BeatAction("💬", b.commentCount.toString(), { onComment(b.key) })
                        Spacer(Modifier.height(14.dp))
                        BeatAction("↗", "Share", {
                            // Only the author name and a fixed link are shared as plain text, not
                            // the video itself.
                            val i = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, "${b.authorName} on RB Beats\nhttps://app.example")
                            }
                            // Wrapping the intent in a chooser makes the system show the app
                            // picker on every share.
                            ctx.startActivity(Intent.createChooser(i, "Share Beat"))
                        })
                    }
                }
            }
        }
        // Upload button (picks a video)
        Box(
            Modifier.align(Alignment.TopEnd).padding(16.dp).size(48.dp)
                .clip(CircleShape).background(accent).clickable { pick.launch("video/*") },
            Alignment.Center,
        ) { Text("+", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black) }
    }
}

@Composable
private fun BeatAction(icon: String, label: String, onClick: () -> Unit) {
    // Making the whole column clickable lets a tap on either the icon or the label trigger the
    // action.
    Column(Modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(icon, fontSize = 28.sp)
        Text(label, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
