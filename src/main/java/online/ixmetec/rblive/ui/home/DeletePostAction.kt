/*
 * A no-argument callback that passes the bound post's key to onDeletePost whenever it is invoked.
 */
package online.ixmetec.rblive.ui.home

import online.ixmetec.rblive.model.SocialPost

internal class DeletePostAction(private val onDeletePost: (String) -> Unit, private val post: SocialPost) : () -> Unit {
    override fun invoke() { onDeletePost(post.key) }
}
