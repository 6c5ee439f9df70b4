/*
 * A no-argument callback that passes the bound post's key to onOpenComments whenever it is
 * invoked.
 */
package online.ixmetec.rblive.ui.home

import online.ixmetec.rblive.model.SocialPost

internal class OpenCommentsAction(private val onOpenComments: (String) -> Unit, private val post: SocialPost) : () -> Unit {
    override fun invoke() { onOpenComments(post.key) }
}
