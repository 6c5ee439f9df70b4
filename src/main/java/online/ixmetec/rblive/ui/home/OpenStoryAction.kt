/*
 * Binds one story item to the open callback as a no-argument function.
 */
package online.ixmetec.rblive.ui.home

import online.ixmetec.rblive.model.StoryItem

internal class OpenStoryAction(private val onOpen: (StoryItem) -> Unit, private val item: StoryItem) : Function0<Unit> {
    override fun invoke() = onOpen(item)
}
