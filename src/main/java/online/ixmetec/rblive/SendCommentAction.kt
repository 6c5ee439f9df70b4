/*
 * Wraps AppViewModel.sendComment as a (String) -> Unit callback that takes the comment text.
 */
package online.ixmetec.rblive

import online.ixmetec.rblive.ui.AppViewModel

internal class SendCommentAction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.sendComment(text)
}
