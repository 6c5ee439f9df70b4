/*
 * Adapts changeExtraCard to an (Int) -> Unit callback and passes the index through unchanged.
 */
package online.ixmetec.rblive

import online.ixmetec.rblive.ui.AppViewModel

internal class ChangeExtraCardFunction(private val viewModel: AppViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) = viewModel.changeExtraCard(index)
}
