/*
 * Shows a modal bottom sheet that lists the given comments above a text field and a Send button.
 * Comments come in through the parameter and are shown as they are, while typed text leaves only
 * through onSend and closing the sheet goes through onDismiss. The draft text is the only state
 * the sheet keeps itself.
 */
package online.ixmetec.rblive.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.ixmetec.rblive.model.Comment
import online.ixmetec.rblive.ui.theme.Accent
import online.ixmetec.rblive.ui.theme.Accent2
import online.ixmetec.rblive.ui.theme.Surface2
import online.ixmetec.rblive.ui.theme.Text1
import online.ixmetec.rblive.ui.theme.Text2
import online.ixmetec.rblive.ui.theme.Text3

/** Comments bottom sheet. Renders whatever is passed in; posting goes via [onSend]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommentsSheet(
    comments: List<Comment>,
    onSend: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Held with remember, so the draft survives recomposition; it is cleared only after a send
    // that goes through.
    var draft by remember { mutableStateOf("") }
    // Skipping the partial state makes the sheet open fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Surface2,
    ) {
        // The height bounds give the weighted list a finite space to fill, and the 280 dp minimum
        // keeps an empty sheet from collapsing.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .heightIn(min = 280.dp, max = 520.dp),
        ) {
            Text("Comments", color = Text1, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            // Weight 1f gives the list whatever height the title and input row leave, so the input
            // row stays pinned below it while the list scrolls.
            LazyColumn(Modifier.weight(1f)) {
                // The placeholder is added only for an empty list, and in that case the items call
                // below adds nothing.
                if (comments.isEmpty()) item {
                    Text(
                        "No comments yet. Be the first!",
                        color = Text2, fontSize = 14.sp,
                    )
                }
                // Keying by it.key keeps each row's identity when the list changes; LazyColumn
                // throws if two comments share a key.
                items(comments, key = { it.key }) { c -> CommentItem(c) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Say something…", color = Text3) },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Text1,
                        unfocusedTextColor = Text1,
                    ),
                )
                Spacer(Modifier.width(8.dp))
                // The button is always enabled, so the check is done here: "   " is ignored, while
                // "  hi " is sent as "hi" and the field is then cleared.
                Button(
                    onClick = { if (draft.isNotBlank()) { onSend(draft.trim()); draft = "" } },
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Accent),
                ) { Text("Send", color = Accent2) }
            }
        }
    }
}
