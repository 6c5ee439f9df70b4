/*
 * Wraps AppViewModel.addFriend as a (String) -> Unit callback that takes a user id.
 */
package online.ixmetec.rblive

import online.ixmetec.rblive.ui.AppViewModel

internal class AddFriendAction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(userId: String) = viewModel.addFriend(userId)
}
