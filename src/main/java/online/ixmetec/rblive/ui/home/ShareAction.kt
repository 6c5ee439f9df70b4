/*
 * Shares the bound post as plain text through the system chooser titled "Share post"; the text is
 * the author name, a colon and the content, followed on a new line by a fixed link.
 */
package online.ixmetec.rblive.ui.home

import android.content.Context
import android.content.Intent

import online.ixmetec.rblive.model.SocialPost

internal class ShareAction(private val ctx: Context, private val post: SocialPost) : () -> Unit {
    override fun invoke() {
        val i = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "${post.authorName}: ${post.content}\nhttps://social-app.example") }
        ctx.startActivity(Intent.createChooser(i, "Share post"))
    }
}
