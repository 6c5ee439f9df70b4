/*
 * Holds two test classes. SignInTest starts signed out and signs in through the account chooser,
 * which reads the account from a system property. ShellTest covers what the signed-in shell writes
 * at start-up and the screens reached from it: store, games, beats, inbox and live chat.
 * Activities the app launches are not really started. The tests take them from Robolectric's
 * shadow activity: games build GameActivity from the captured intent, and beats feeds a file back
 * as an activity result.
 */
package online.ixmetec.rblive

import accountchooser.AccountChooser
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import online.ixmetec.rblive.Seed.ME
import online.ixmetec.rblive.Seed.get
import online.ixmetec.rblive.Seed.set
import online.ixmetec.rblive.ui.games.GameActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class SignInTest : AppTest(signedIn = false) {
    @Test fun signsInThroughTheAccountChooser() {
        // Given this property, sign-in completes as uid u7 named Lia, and that name is written to
        // users/u7.
        System.setProperty(AccountChooser.ACCOUNT_PROPERTY, "u7|Lia|")
        click("Sign in with Google")
        shows("RB Live")
        assertEquals("Lia", get("users/u7/name"))
    }

    @Test fun aCancelledSignInShowsItsMessage() {
        click("Sign in with Google")
        // Seed.reset clears the account property, so with none set the chooser ends as a cancelled
        // sign-in.
        shows("Kinancel ang Google sign-in.")
    }
}

class ShellTest : AppTest() {
    @Test fun presenceAndProfileAreWrittenOnSignIn() {
        compose.waitForIdle()
        // Signing in marks ME in onlineCounter and writes a status record with the name and
        // current points.
        assertEquals(true, get("onlineCounter/$ME"))
        val status = get("status/$ME") as Map<*, *>
        assertEquals(listOf("online", "Mara", 0L), listOf(status["state"], status["name"], status["points"]))
    }

    @Test fun storeCashOutRefusedThenSent() {
        set("users/$ME/points", 3_000_000)
        click("Store")
        type("GCash number", "09171234567")
        type("Account name", "Mara Cruz")
        type("Amount to receive (₱)", "31")
        click("Review & Cash Out")
        // Receiving ₱31 would cost 3,100,000 points, which is more than the 3,000,000 balance.
        shows("Insufficient balance")
        type("Amount to receive (₱)", "20")
        click("Review & Cash Out")
        shows("Cash-out request sent!", substring = true)
        // Receiving ₱20 takes 2,000,000 points (100,000 per peso), leaving 1,000,000.
        assertEquals(1_000_000L, get("users/$ME/points"))
    }

    @Test fun storeSkinBoughtThenEquippedAndTasks() {
        set("users/$ME/points", 30_000)
        click("Store")
        click("Skins")
        clickFirst("BUY")
        shows("Skin purchased!")
        click("EQUIP")
        shows("Skin equipped")
        // The first skin bought cost 25,000 of the 30,000 points. The first EQUIP button equips
        // the default skin, as equippedSkin shows.
        assertEquals(listOf(5_000L, "default"), listOf(get("users/$ME/points"), get("users/$ME/equippedSkin")))
        click("Tasks")
        click("OPEN FEED")
        shows("What's on your mind?")
    }

    @Test fun aGameTileOpensTheArcadePage() {
        tab("games")
        click("Flappy Wing")
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(GameActivity::class.java.name, intent.component!!.className)
        val game = Robolectric.buildActivity(GameActivity::class.java, intent).setup().get()
        // Searches the view tree depth first and returns the first WebView found.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The game tile's id reaches the arcade page as the game query parameter.
        assertEquals("file:///android_asset/arcade.html?game=flappy", shadowOf(find(game.window.decorView)!!).lastLoadedUrl)
    }

    @Test fun beatsListLikeAndUpload() {
        set("users/a", mapOf("name" to "Ana"))
        set("socialPosts/v1", mapOf("uid" to "a", "content" to "dance", "video" to "https://v/1.mp4", "timestamp" to 1))
        tab("beats")
        shows("dance")
        click("♥")
        assertEquals(1L, get("socialPosts/v1/likes"))
        click("+")
        val file = File.createTempFile("beat", ".mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        // A three-byte temporary file is returned as the picked video.
        shadowOf(compose.activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(file)))
        shows("Mara")
        val posts = (get("socialPosts") as Map<*, *>).values.map { it as Map<*, *> }
        // The upload stores the video inline as a base64 data URI on ME's post.
        assertTrue(posts.any { it["uid"] == ME && (it["video"] as String).startsWith("data:video/mp4;base64,") })
    }

    @Test fun inboxToThreadSendAndBack() {
        set("users/a", mapOf("name" to "Ana"))
        set("messages/m1", mapOf("from" to "a", "to" to ME, "text" to "hi there", "timestamp" to 1))
        click("Inbox (1)")
        click("Ana")
        shows("hi there")
        // The thread screen has a single text field, so matching on the set-text action finds it.
        compose.onNode(hasSetTextAction()).performTextReplacement("yo")
        click("Send")
        shows("yo")
        // Sending a message notifies the recipient, naming the sender.
        assertEquals("New PM from Mara", ((get("notifications/a") as Map<*, *>).values.single() as Map<*, *>)["msg"])
        click("Back")
        // The inbox preview prefixes ME's own last message with "You:".
        shows("You: yo")
    }

    @Test fun liveChatSendsALine() {
        click("Live chat")
        compose.onNode(hasSetTextAction()).performTextReplacement("hello all")
        click("Send")
        shows("hello all")
        assertEquals("Mara", ((get("chats") as Map<*, *>).values.single() as Map<*, *>)["name"])
    }
}
