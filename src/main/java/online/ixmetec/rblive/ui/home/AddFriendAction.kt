/*
 * A no-argument callback that hands the bound post's author uid to onAddFriend whenever it is
 * invoked.
 */
package online.ixmetec.rblive.ui.home

import online.ixmetec.rblive.model.SocialPost

internal class AddFriendAction(private val onAddFriend: (String) -> Unit, private val post: SocialPost) : () -> Unit {
    override fun invoke() { onAddFriend(post.uid) }
}
