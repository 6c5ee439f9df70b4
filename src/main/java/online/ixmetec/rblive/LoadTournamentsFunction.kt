/*
 * Wraps AppViewModel.loadTournaments as a no-argument callback that forwards each call.
 */
package online.ixmetec.rblive

import online.ixmetec.rblive.ui.AppViewModel

internal class LoadTournamentsFunction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadTournaments()
}
