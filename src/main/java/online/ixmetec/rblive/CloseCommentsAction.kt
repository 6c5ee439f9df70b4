/*
 * Wraps AppViewModel.closeComments as a () -> Unit callback with no arguments.
 */
package online.ixmetec.rblive

import online.ixmetec.rblive.ui.AppViewModel

internal class CloseCommentsAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeComments()
}
