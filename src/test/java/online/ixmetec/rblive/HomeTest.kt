/*
 * Exercises the home feed through the UI. Tests seed posts, users, friendships, stories, requests
 * and notifications at their database paths, then click and assert both the screen and the records
 * written back. post writes a socialPosts record that is public with timestamp 1 by default; extra
 * is merged last, so it can add keys or override them. seedOthers names users a and b as Ana and
 * Ben, who can author posts alongside ME.
 */
package online.ixmetec.rblive

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.test.espresso.Espresso
import online.ixmetec.rblive.Seed.ME
import online.ixmetec.rblive.Seed.get
import online.ixmetec.rblive.Seed.set
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {
    private fun post(key: String, uid: String, text: String, visibility: String = "public", ts: Long = 1, extra: Map<String, Any> = emptyMap()) =
        set("socialPosts/$key", mapOf("uid" to uid, "content" to text, "visibility" to visibility, "timestamp" to ts) + extra)

    /**
     * The as? cast and orEmpty turn a path that holds nothing into an empty list. Each child must
     * itself be a map, or the cast fails.
     */
    private fun children(path: String) = (get(path) as? Map<*, *>).orEmpty().values.map { it as Map<*, *> }

    private fun seedOthers() {
        set("users/a", mapOf("name" to "Ana"))
        set("users/b", mapOf("name" to "Ben"))
    }

    @Test fun feedShowsWhatVisibilityAllows() {
        seedOthers()
        set("friends/$ME/a", true)
        post("post1", "b", "Ben in public")
        post("post2", "a", "Ana for friends", "friends")
        post("post3", "b", "Ben for himself", "private")
        shows("Ben in public")
        shows("Ana for friends")
        // ME is friends with a, so a's friends-only post shows, while b's private post does not.
        compose.onNodeWithText("Ben for himself").assertDoesNotExist()
    }

    @Test fun postsTextWithMoodAndPollAndAOneOptionPollAsPlainText() {
        type("What's on your mind?", "Best game?")
        click("😎")
        click("Poll")
        type("Poll question", "Which one?")
        type("Option 1", "Bingo")
        type("Option 2", "Arcade")
        click("Post")
        // The two-option poll is rendered with a zero vote count on each option.
        shows("Arcade · 0")
        val first = children("socialPosts").single()
        assertEquals(listOf("😎", "Which one?"), listOf(first["mood"], (first["poll"] as Map<*, *>)["question"]))
        type("What's on your mind?", "Solo")
        click("Poll")
        type("Poll question", "Only?")
        type("Option 1", "Yes")
        click("Post")
        // A poll with only one option is stored without a poll field, so the post is saved as
        // plain text.
        assertNull(children("socialPosts").single { it["content"] == "Solo" }["poll"])
    }

    @Test fun likeUnlikeAndReact() {
        seedOthers()
        post("post1", "a", "Like me")
        click("♡ 0")
        shows("❤️ 1")
        click("❤️ 1")
        shows("♡ 0")
        click("React")
        click("😂")
        // Reacting stores the chosen emoji under postLikes/post1/ME. The like count returns to 1
        // after the earlier unlike took it back to 0.
        assertEquals(listOf("😂", 1L), listOf(get("postLikes/post1/$ME"), get("socialPosts/post1/likes")))
    }

    @Test fun commentsOpenSendAndClose() {
        seedOthers()
        post("post1", "a", "Talk to me")
        click("Comments 0")
        shows("No comments yet. Be the first!")
        type("Say something…", "Nice one")
        click("Send")
        shows("Nice one")
        shows("Mara")
        // Commenting on another user's post writes a notification to that author, naming the
        // commenter.
        assertEquals("Mara commented on your post", children("notifications/a").single()["msg"])
        Espresso.pressBack()
        compose.waitForIdle()
        compose.onNodeWithText("No comments yet. Be the first!").assertDoesNotExist()
        click("Refresh")
        // After the comment sheet is closed, the post's comment count updates only once the feed
        // is refreshed.
        shows("Comments 1")
    }

    @Test fun deleteOwnPostBookmarkVoteAndShare() {
        seedOthers()
        post("post1", ME, "Mine to delete", ts = 2)
        post("post2", "a", "Poll post", extra = mapOf("poll" to mapOf("question" to "Q?", "options" to listOf("Red", "Blue"))))
        click("Delete")
        compose.onNodeWithText("Mine to delete").assertDoesNotExist()
        // Deleting hides the post but keeps its record, with deleted set to true.
        assertEquals(true, get("socialPosts/post1/deleted"))
        click("Save")
        click("Refresh")
        shows("Saved")
        assertEquals(true, get("bookmarks/$ME/post2"))
        // Voting marks the chosen option with a tick and raises its count from 0 to 1.
        click("Blue · 0")
        shows("✓ Blue · 1")
        click("Share")
        // Share starts a chooser intent, which is read from Robolectric's shadow activity instead
        // of being launched.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(compose.activity).nextStartedActivity.action)
    }

    @Test fun storiesRowOpenMarksSeenAndAddsATextStory() {
        seedOthers()
        set("stories/s1", mapOf("uid" to "a", "text" to "Morning!", "timestamp" to System.currentTimeMillis()))
        click("Ana")
        shows("Morning!")
        // Opening Ana's story records ME under the story's seenBy map.
        assertEquals(true, get("stories/s1/seenBy/$ME"))
        click("Close")
        click("Your story")
        type("Story text", "My day")
        click("Share story")
        assertEquals(listOf(ME, "My day"), children("stories").single { it["uid"] == ME }.let { listOf(it["uid"], it["text"]) })
    }

    @Test fun addFriendAcceptAndDecline() {
        seedOthers()
        set("users/c", mapOf("name" to "Cy"))
        post("post1", "a", "Befriend me")
        click("Add friend")
        assertEquals(true, get("friendRequests/a/$ME"))
        set("friendRequests/$ME", mapOf("b" to true, "c" to true))
        shows("Friend requests")
        // Two requests are pending. The first Accept takes b's request, as the friends/b/ME
        // assertion shows. The following Decline then handles c's request.
        clickFirst("Accept")
        assertEquals(true, get("friends/b/$ME"))
        click("Decline")
        // Once both requests are handled, ME's whole friendRequests node is gone, and c never
        // becomes a friend.
        assertNull(get("friendRequests/$ME"))
        assertNull(get("friends/$ME/c"))
    }

    @Test fun notificationsMarkReadAndDelete() {
        set("notifications/$ME", mapOf("n1" to mapOf("msg" to "First", "time" to 1), "n2" to mapOf("msg" to "Second", "time" to 2)))
        // The badge counts both unread notifications.
        click("🔔 2")
        shows("• Second")
        click("Mark all read")
        shows("🔔 0")
        assertEquals(true, get("notifications/$ME/n1/read"))
        clickFirst("Delete")
        // The first Delete removes n2, so the newer notification is listed first.
        assertEquals(listOf("n1"), (get("notifications/$ME") as Map<*, *>).keys.toList())
    }

    @Test fun cashOutStripRefreshAndNavigation() {
        set("redemptions/r1", mapOf("status" to "sent", "amount" to 50, "name" to "Ana", "method" to "maya", "timestamp" to 1))
        // A redemption with status sent appears in the cash-out strip, showing the amount in pesos
        // with two decimals and the method name capitalised.
        shows("Ana ₱50.00 · Maya")
        click("Refresh")
        shows("Ana ₱50.00 · Maya")
        click("Store")
        shows("MARKETPLACE")
    }
}
