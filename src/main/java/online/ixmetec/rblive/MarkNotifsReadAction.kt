/*
 * Wraps AppViewModel.markNotifsRead as a () -> Unit callback with no arguments.
 */
package online.ixmetec.rblive

import online.ixmetec.rblive.ui.AppViewModel

internal class MarkNotifsReadAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.markNotifsRead()
}
