/*
 * Renders the stories row as a lazy-list item and turns its clicks into writes on caller-owned
 * MutableStates. Opening a story stores it as the one being viewed and reports its key through
 * onMarkStorySeen. The create action only resets the story draft to empty.
 */
package online.ixmetec.rblive.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import online.ixmetec.rblive.model.StoryItem
import online.ixmetec.rblive.model.UserProfile

internal class HomeScreenStoriesItem(
    private val me: UserProfile,
    private val stories: List<StoryItem>,
    private val onMarkStorySeen: (String) -> Unit,
    private val storyDraftDelegate: MutableState<String>,
    private val viewingDelegate: MutableState<StoryItem?>,
) {

    /**
     * The story is set as viewing before onMarkStorySeen is called with its key.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        StoriesRow(
            me = me,
            stories = stories,
            onCreateStoryClick = { storyDraft = "" },
            onStoryClick = { story ->
                viewing = story
                onMarkStorySeen(story.key)
            },
        )
    }

    /**
     * These properties forward to the caller's states, so other composables reading them see the
     * changes.
     */
    private var storyDraft: String
        get() = storyDraftDelegate.value
        set(value) { storyDraftDelegate.value = value }

    private var viewing: StoryItem?
        get() = viewingDelegate.value
        set(value) { viewingDelegate.value = value }
}
