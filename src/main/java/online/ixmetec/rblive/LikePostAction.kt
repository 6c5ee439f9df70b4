/*
 * Wraps AppViewModel.like as a (SocialPost) -> Unit callback, handing the given post straight to
 * the view model.
 */
package online.ixmetec.rblive

import online.ixmetec.rblive.model.SocialPost
import online.ixmetec.rblive.ui.AppViewModel

internal class LikePostAction(private val viewModel: AppViewModel) : (SocialPost) -> Unit {
    override fun invoke(post: SocialPost) = viewModel.like(post)
}
