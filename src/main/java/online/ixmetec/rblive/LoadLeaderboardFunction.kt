/*
 * Adapts loadLeaderboard to a (String) -> Unit callback and forwards the key unchanged.
 */
package online.ixmetec.rblive

import online.ixmetec.rblive.ui.AppViewModel

internal class LoadLeaderboardFunction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(key: String) = viewModel.loadLeaderboard(key)
}
