/*
 * A no-argument callback that passes the bound post's key to onBookmark whenever it is invoked.
 */
package online.ixmetec.rblive.ui.home

import online.ixmetec.rblive.model.SocialPost

internal class BookmarkAction(private val onBookmark: (String) -> Unit, private val post: SocialPost) : () -> Unit {
    override fun invoke() { onBookmark(post.key) }
}
