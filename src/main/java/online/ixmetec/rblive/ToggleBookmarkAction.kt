/*
 * Wraps AppViewModel.toggleBookmark as a (String) -> Unit callback that takes a post id.
 */
package online.ixmetec.rblive

import online.ixmetec.rblive.ui.AppViewModel

internal class ToggleBookmarkAction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(postId: String) = viewModel.toggleBookmark(postId)
}
