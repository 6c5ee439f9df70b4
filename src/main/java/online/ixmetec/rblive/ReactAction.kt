/*
 * Wraps AppViewModel.react as a (SocialPost, String) -> Unit callback, passing the post and then
 * the reaction string, in that order.
 */
package online.ixmetec.rblive

import online.ixmetec.rblive.model.SocialPost
import online.ixmetec.rblive.ui.AppViewModel

internal class ReactAction(private val viewModel: AppViewModel) : (SocialPost, String) -> Unit {
    override fun invoke(post: SocialPost, reaction: String) = viewModel.react(post, reaction)
}
