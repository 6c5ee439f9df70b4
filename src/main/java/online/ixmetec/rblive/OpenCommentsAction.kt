/*
 * Wraps AppViewModel.openComments as a (String) -> Unit callback that takes a post id.
 */
package online.ixmetec.rblive

import online.ixmetec.rblive.ui.AppViewModel

internal class OpenCommentsAction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(postId: String) = viewModel.openComments(postId)
}
