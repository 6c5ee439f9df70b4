package online.ixmetec.rblive

import accountchooser.AccountChooser
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

class SignInTest : AppTest(signedIn = false) {
    @Test fun signsInThroughTheAccountChooser() {
        compose.onNodeWithText("Sign in with Google").assertExists()
        System.setProperty(AccountChooser.ACCOUNT_PROPERTY, "u7|Lia|")
        compose.onNodeWithText("Sign in with Google").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("RB Live").assertExists()
    }
}
