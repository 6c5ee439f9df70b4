/*
 * Renders an inbox of chat conversations as a stateless composable screen. InboxScreen draws a
 * title and an empty-state hint, then a lazy list with one ConversationRow per conversation. A tap
 * on a row hands that conversation back through onOpen, so the caller owns both the data and the
 * navigation.
 */
package online.ixmetec.rblive.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import online.ixmetec.rblive.model.Conversation
import online.ixmetec.rblive.ui.home.Avatar
import online.ixmetec.rblive.ui.theme.bg
import online.ixmetec.rblive.ui.theme.text1
import online.ixmetec.rblive.ui.theme.text2

@Composable
fun InboxScreen(
    conversations: List<Conversation>,
    onOpen: (Conversation) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Messages",
            color = text1,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(12.dp))
        // The hint appears only for an empty list; the LazyColumn below is still composed but
        // simply has no items.
        if (conversations.isEmpty()) {
            Text(
                text = "No conversations yet. Add a friend from the feed then message them here.",
                color = text2,
            )
        }
        LazyColumn {
            // Keying by partnerUid keeps each row's identity stable when the list reorders, and
            // every partnerUid must be unique because LazyColumn throws on duplicate keys.
            items(conversations, key = { it.partnerUid }) { convo ->
                ConversationRow(
                    conversation = convo,
                    onClick = {
                        onOpen(convo)
                    },
                )
            }
        }
    }
}

@Composable
private fun ConversationRow(
    conversation: Conversation,
    onClick: () -> Unit,
) {
    // Applying clickable before padding makes the tap target include the 10dp vertical padding,
    // not just the content.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(conversation.photo, conversation.name)
        Column(Modifier.padding(start = 10.dp)) {
            Text(conversation.name, color = text1, fontWeight = FontWeight.Bold)
            // For example, fromMe true with preview "hi" shows "You: hi", and long previews are
            // cut to one line.
            Text((if (conversation.fromMe) "You: " else "") + conversation.preview, color = text2, maxLines = 1)
        }
    }
}
