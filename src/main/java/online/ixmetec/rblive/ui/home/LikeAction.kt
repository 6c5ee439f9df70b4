/*
 * A no-argument callback that passes the whole bound post, not just its key, to onLike when
 * invoked.
 */
package online.ixmetec.rblive.ui.home

import online.ixmetec.rblive.model.SocialPost

// ── Feed list ─────────────────────────────────────────────────────────────────
internal class LikeAction(private val onLike: (SocialPost) -> Unit, private val post: SocialPost) : () -> Unit {
    override fun invoke() { onLike(post) }
}
