/*
 * Shows one arcade game. GameActivity reads the game id from its starting intent and composes
 * GameBoard, which builds a WebView that loads the bundled arcade page with that id as the game
 * query parameter.
 */
package online.ixmetec.rblive.ui.games

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** Hosts one arcade game in a WebView loading the bundled arcade page. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun GameBoard(id: String) {
    AndroidView(
        modifier = Modifier.fillMaxWidth().fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false
                webChromeClient = WebChromeClient()
                // A plain WebViewClient keeps navigations inside this WebView instead of handing
                // them to an external browser.
                webViewClient = WebViewClient()
                // The factory runs only when the view is first composed, and there is no update
                // block, so a later id change would not reload the page.
                loadUrl("file:///android_asset/arcade.html?game=$id")
            }
        },
    )
}

/** Shows the arcade game whose id the starting intent carries. */
class GameActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, so GameBoard always receives a non-null id.
        setContent { GameBoard(intent.getStringExtra(EXTRA_GAME).orEmpty()) }
    }

    companion object {
        const val EXTRA_GAME = "game"
    }
}
