/*
 * Adapts setSkip to a (Boolean) -> Unit callback and passes the flag through unchanged.
 */
package online.ixmetec.rblive

import online.ixmetec.rblive.ui.AppViewModel

internal class SetSkipFunction(private val viewModel: AppViewModel) : (Boolean) -> Unit {
    override fun invoke(skip: Boolean) = viewModel.setSkip(skip)
}
