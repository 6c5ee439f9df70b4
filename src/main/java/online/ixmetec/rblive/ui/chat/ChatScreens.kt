/*
 * Draws two chat screens, a private thread and a public room. Each is a full-height column whose
 * scrolling list takes the height left over, so the shared send row stays at the bottom. Both take
 * their messages and a send callback from the caller and keep no message state of their own. The
 * only state is the draft inside each send row, which passes trimmed, non-blank text to the
 * callback and then empties itself.
 */
package online.ixmetec.rblive.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.ixmetec.rblive.model.ChatLine
import online.ixmetec.rblive.model.DirectMessage
import online.ixmetec.rblive.ui.home.Avatar
import online.ixmetec.rblive.ui.home.Chip
import online.ixmetec.rblive.ui.theme.Surface1
import online.ixmetec.rblive.ui.theme.accent
import online.ixmetec.rblive.ui.theme.bg
import online.ixmetec.rblive.ui.theme.gold
import online.ixmetec.rblive.ui.theme.text1
import online.ixmetec.rblive.ui.theme.text2

/** One private conversation, oldest message first, with a line to send. */
@Composable
fun ThreadScreen(
    conversationName: String,
    myUid: String?,
    thread: List<DirectMessage>,
    onBack: () -> Unit,
    onSend: (String) -> Unit,
) {
    Column(Modifier.fillMaxSize().background(bg).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Chip("Back") { onBack() }
            Text(conversationName, color = text1, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // Rows are keyed by each message's key, so keys must be unique within the thread, as
            // Compose rejects duplicate keys in a lazy list.
            items(thread, key = { it.key }) { m ->
                val mine = m.from == myUid
                // A message counts as mine when its sender equals myUid. Mine are pushed right by
                // the weighted spacer and filled with accent; others stay left on Surface1.
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                    if (mine) Spacer(Modifier.weight(1f))
                    // Clip comes before background so the fill follows the rounded corners, and
                    // the padding comes after it so the space lies inside the bubble.
                    Text(m.text, color = text1, modifier = Modifier.clip(RoundedCornerShape(12.dp))
                        .background(if (mine) accent else Surface1).padding(horizontal = 12.dp, vertical = 8.dp))
                }
            }
        }
        SendRow("Message", onSend)
    }
}

/** The public chat room, with a line to send. */
@Composable
fun LiveChatScreen(liveChat: List<ChatLine>, onSend: (String) -> Unit) {
    Column(Modifier.fillMaxSize().background(bg).padding(12.dp)) {
        Text("Live Chat", color = text1, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            items(liveChat, key = { it.key }) { line ->
                Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                    Avatar(line.pfp, line.name, 28.dp)
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(line.name, color = gold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(line.msg, color = text1)
                    }
                }
            }
        }
        // The hint sits below the empty list and above the send row, and it goes away as soon as
        // the first line arrives.
        if (liveChat.isEmpty()) Text("Say hi to everyone!", color = text2)
        SendRow("Say something…", onSend)
    }
}

@Composable
private fun SendRow(hint: String, onSend: (String) -> Unit) {
    // The draft is remembered per SendRow call, so the thread and the room each keep their own
    // text, and it is lost when the row leaves composition.
    var draft by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(draft, { draft = it }, Modifier.weight(1f), placeholder = { Text(hint) },
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = text1, unfocusedTextColor = text1))
        Spacer(Modifier.width(8.dp))
        // Blank or whitespace-only drafts are ignored and stay in the field. Otherwise "  hi " is
        // sent as "hi", and the field is cleared after onSend returns.
        Button(onClick = { if (draft.isNotBlank()) { onSend(draft.trim()); draft = "" } }) { Text("Send") }
    }
}
