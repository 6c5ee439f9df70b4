package online.ixmetec.rblive

import accountchooser.AccountChooser
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README), not part of the test run: MainActivity under Robolectric on the stand-ins.
 * With -Drblive.account it signs in first; it saves target/screen.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        if (!System.getProperty(AccountChooser.ACCOUNT_PROPERTY).isNullOrBlank()) compose.onNodeWithText("Sign in with Google").performClick()
        compose.waitForIdle()
        File("target/screen.png").outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("screen: $it") }
    }
}
