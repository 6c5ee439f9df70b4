package online.ixmetec.rblive.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * LazyList item content for the feed toolbar.
 * Shows the current sort order and writes the picked one back into sortDelegate.
 */
internal class SortToolbarItem(private val sortDelegate: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // remember without keys keeps the first lambda across recompositions, so FeedToolbar gets
        // a stable callback bound to this sortDelegate.
        FeedToolbar(sortDelegate.value, remember { { value: String -> sortDelegate.value = value } })
    }
}
