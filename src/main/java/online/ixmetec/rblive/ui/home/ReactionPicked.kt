/*
 * Handles a reaction chosen for the bound post: it first reports the post and the picked reaction
 * to onReact, then sets reactFor to null so that no post is marked as having its picker open.
 */
package online.ixmetec.rblive.ui.home

import androidx.compose.runtime.MutableState

import online.ixmetec.rblive.model.SocialPost

internal class ReactionPicked(private val onReact: (SocialPost, String) -> Unit, private val post: SocialPost, private val reactFor: MutableState<String?>) : (String) -> Unit {
    override fun invoke(pickedReaction: String) { onReact(post, pickedReaction); reactFor.value = null }
}
