package online.ixmetec.rblive

import online.ixmetec.rblive.ui.AppViewModel

/**
 * Adapts submitSponsor to a (Long) -> Unit callback; the amount passes through unchecked.
 */
internal class SubmitSponsorFunction(private val viewModel: AppViewModel) : (Long) -> Unit {
    override fun invoke(pledgedPoints: Long) = viewModel.submitSponsor(pledgedPoints)
}
