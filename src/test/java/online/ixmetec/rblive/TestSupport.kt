/*
 * Seed is the shared fixture. It empties the database, signs a user in through Firebase Auth with
 * a Google credential, and reads and writes paths. AppTest wraps MainActivity in a compose rule
 * that runs after that reset and sign-in. Writes are not awaited; idle runs the main looper so
 * queued callbacks and listeners deliver before anything is read. reset has to come before signIn,
 * and flows passed to watch keep being collected until the next reset.
 */
package online.ixmetec.rblive

import accountchooser.AccountChooser
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Shared by all tests: a clean database, signing in through the stand-ins, seeding and reading. */
object Seed {
    const val ME = "me00000001"
    val db: FirebaseDatabase get() = FirebaseDatabase.getInstance()

    /**
     * Unconfined runs each collector straight away, on whichever thread emits. SupervisorJob keeps
     * one failing collector from cancelling the others. reset cancels only the children, so the
     * scope can be reused by the next test.
     */
    private val watchers = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

    fun reset() {
        // Collectors are stopped first, so they never see the cleared database.
        watchers.coroutineContext.cancelChildren()
        FirebaseAuth.getInstance().signOut()
        System.clearProperty(AccountChooser.ACCOUNT_PROPERTY)
        // The empty path is the root, so every record is removed.
        db.getReference("").removeValue()
        idle()
    }

    fun signIn(uid: String = ME, name: String = "Mara", points: Long = 0) {
        set("users/$uid", mapOf("name" to name, "points" to points, "refCode" to "REF$uid"))
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("web#$uid|$name|", null))
        idle()
    }

    fun set(path: String, value: Any?) { db.getReference(path).setValue(value) }
    /**
     * Reads the task's result straight away, without waiting for the task to finish.
     */
    fun get(path: String): Any? = db.getReference(path).get().result.value
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Collects [flow] until the next reset; the getter gives its newest value once the main looper has run. */
    @Suppress("UNCHECKED_CAST")
    fun <T> watch(flow: Flow<T>): () -> T {
        // Holds the latest emitted value. Before the first emission, the getter returns null cast
        // to T.
        var v: Any? = null
        watchers.launch { flow.collect { v = it } }
        return { idle(); v as T }
    }
}

/** MainActivity under Robolectric, started after the database is cleared and, unless [signedIn] is false, signed in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(private val signedIn: Boolean = true) {
    val compose = createAndroidComposeRule<MainActivity>()

    /** The node showing [text], scrolled into view. */
    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitForIdle()
        val matcher = hasText(text, substring)
        // Each scrollable container is asked to scroll to the matching node. Containers that do
        // not hold it fail, and runCatching ignores that. The list is fetched again for every
        // index because scrolling can change the tree.
        compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { i ->
            runCatching { compose.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(matcher) }
        }
        // Finally scrolls the node itself into view, if it can be scrolled to.
        return compose.onNode(matcher).also { runCatching { it.performScrollTo() } }
    }

    fun click(text: String, substring: Boolean = false) {
        node(text, substring).performClick()
        // Advances the test clock by one second, so time-based work started by the click runs
        // before the next step.
        compose.mainClock.advanceTimeBy(1_000)
    }
    fun clickFirst(text: String) {
        // Takes the first exact match and, unlike node, does not scroll the containers first.
        compose.onAllNodes(hasText(text))[0].also { runCatching { it.performScrollTo() } }.performClick()
        compose.waitForIdle()
    }
    fun shows(text: String, substring: Boolean = false) { node(text, substring).assertExists() }
    fun type(label: String, text: String) { node(label).performTextReplacement(text) }
    fun tab(route: String) { compose.onNodeWithTag("tab-$route").performClick(); compose.waitForIdle() }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            Seed.reset()
            if (signedIn) Seed.signIn()
        }
    }).around(compose)
}
