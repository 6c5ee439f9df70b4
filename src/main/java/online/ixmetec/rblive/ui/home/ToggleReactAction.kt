package online.ixmetec.rblive.ui.home

import androidx.compose.runtime.MutableState

import online.ixmetec.rblive.model.SocialPost

// ── Reaction picker action ────────────────────────────────────────────────────
// Opens the reaction picker for this post, or closes it if it is already open.
internal class ToggleReactAction(private val post: SocialPost, private val reactFor: MutableState<String?>) : () -> Unit {
    /**
     * reactFor holds a single key, so only one post's picker is open; tapping that post again
     * closes it.
     */
    override fun invoke() { reactFor.value = if (reactFor.value == post.key) null else post.key }
}
