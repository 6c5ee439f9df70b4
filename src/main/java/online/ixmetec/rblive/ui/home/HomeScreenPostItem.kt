/*
 * Renders the post composer as one lazy-list item and keeps every draft field in a MutableState
 * owned by the caller, so edits persist across recompositions and the caller can read them. The
 * private properties forward reads and writes to those states, and each Composer callback writes
 * back through them. The picker callbacks only launch the given launchers with a MIME filter; here
 * the image and video URIs change only when cleared or reset. On submit, onPost receives the
 * trimmed values first, and every draft field is reset afterward.
 */
package online.ixmetec.rblive.ui.home

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import online.ixmetec.rblive.model.UserProfile

/**
 * Holds no state of its own: posting and postError are passed to Composer unchanged, and all
 * editable values live in the delegate states.
 */
internal class HomeScreenPostItem(
    private val me: UserProfile,
    private val photoPick: ManagedActivityResultLauncher<String, Uri?>,
    private val videoPick: ManagedActivityResultLauncher<String, Uri?>,
    private val posting: Boolean,
    private val postError: String?,
    private val onPost: (
        text: String,
        mood: String?,
        imageUri: Uri?,
        videoUri: Uri?,
        visibility: String,
        pollQuestion: String?,
        pollOptions: List<String>?,
    ) -> Unit,
    private val draftDelegate: MutableState<String>,
    private val moodDelegate: MutableState<String?>,
    private val visibilityDelegate: MutableState<String>,
    private val imageUriDelegate: MutableState<Uri?>,
    private val videoUriDelegate: MutableState<Uri?>,
    private val showPollDelegate: MutableState<Boolean>,
    private val pollQDelegate: MutableState<String>,
    private val pollOptsDelegate: MutableState<List<String>>,
) {

    /**
     * Because this is an operator extension on LazyItemScope, it can only be called from inside a
     * lazy list item block; the scope receiver is not otherwise used.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Tapping the mood that is already selected clears it. Visibility cycles public, friends,
        // private, then back to public, and any unrecognised value becomes public. On submit, the
        // poll question and options are checked separately: with the question "Q?" and the options
        // ["a", " ", ""], onPost gets "Q?" but null options, because only ["a"] survives the trim
        // and filter. The reset restores two empty option slots.
        Composer(
            me = me,
            draft = draft,
            onDraftChange = { draft = it },
            mood = mood,
            onMoodChange = { mood = if (mood == it) null else it },
            visibility = visibility,
            onVisibilityCycle = {
                visibility = when (visibility) {
                    "public" -> "friends"
                    "friends" -> "private"
                    else -> "public"
                }
            },
            imageUri = imageUri,
            videoUri = videoUri,
            onClearImage = { imageUri = null },
            onClearVideo = { videoUri = null },
            onPickImage = { photoPick.launch("image/*") },
            onPickVideo = { videoPick.launch("video/*") },
            showPoll = showPoll,
            onTogglePoll = { showPoll = !showPoll },
            pollQ = pollQ,
            onPollQChange = { pollQ = it },
            pollOpts = pollOpts,
            onPollOptsChange = { pollOpts = it },
            posting = posting,
            postError = postError,
            onSubmit = {
                // A poll is only sent when enabled, with a non-blank question and at least two options
                val opts = pollOpts.map { it.trim() }.filter { it.isNotBlank() }
                onPost(
                    draft.trim(),
                    mood,
                    imageUri,
                    videoUri,
                    visibility,
                    if (showPoll && pollQ.isNotBlank()) pollQ.trim() else null,
                    if (showPoll && opts.size >= 2) opts else null,
                )
                draft = ""; mood = null; imageUri = null; videoUri = null
                showPoll = false; pollQ = ""; pollOpts = listOf("", "")
            },
        )
    }

    /**
     * Each of these properties reads and writes the value of its MutableState, so assignments in
     * the callbacks above trigger recomposition.
     */
    private var draft: String
        get() = draftDelegate.value
        set(value) { draftDelegate.value = value }

    private var mood: String?
        get() = moodDelegate.value
        set(value) { moodDelegate.value = value }

    private var visibility: String
        get() = visibilityDelegate.value
        set(value) { visibilityDelegate.value = value }

    private var imageUri: Uri?
        get() = imageUriDelegate.value
        set(value) { imageUriDelegate.value = value }

    private var videoUri: Uri?
        get() = videoUriDelegate.value
        set(value) { videoUriDelegate.value = value }

    private var showPoll: Boolean
        get() = showPollDelegate.value
        set(value) { showPollDelegate.value = value }

    private var pollQ: String
        get() = pollQDelegate.value
        set(value) { pollQDelegate.value = value }

    private var pollOpts: List<String>
        get() = pollOptsDelegate.value
        set(value) { pollOptsDelegate.value = value }
}
