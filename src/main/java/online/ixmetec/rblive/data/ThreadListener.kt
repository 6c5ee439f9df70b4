/*
 * Builds one two-person conversation from the children gathered by JoinedQueries. On each change
 * it keeps only the messages between uid and partnerUid, in either direction, and sends them
 * oldest first. A cancelled listen sends an empty list.
 */
package online.ixmetec.rblive.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.channels.ProducerScope
import online.ixmetec.rblive.model.DirectMessage

internal class ThreadListener(
    private val scope: ProducerScope<List<DirectMessage>>,
    private val uid: String,
    private val partnerUid: String
) : ValueEventListener {
    // The messages sent to and by this user, each from its own query
    internal val joined = JoinedQueries(this)

    override fun onDataChange(snapshot: DataSnapshot) {
        // Keep only messages exchanged between the two users, in either direction
        val items = joined.children.mapNotNull { child ->
            val value = child.value as? Map<String, Any?> ?: return@mapNotNull null
            val from = value["from"]?.toString().orEmpty()
            val to   = value["to"]?.toString().orEmpty()
            // Example: with uid "a" and partner "b", messages a→b and b→a are kept, but a→c is
            // dropped.
            val isInvolved = (from == uid && to == partnerUid) ||
                             (from == partnerUid && to == uid)
            if (!isInvolved) return@mapNotNull null
            // A missing text becomes empty, and a missing timestamp becomes 0, which puts the
            // message first after sorting.
            DirectMessage(
                key       = child.key ?: "",
                from      = from,
                to        = to,
                text      = value["text"]?.toString().orEmpty(),
                timestamp = (value["timestamp"] as? Number)?.toLong() ?: 0L
            )
        }.sortedBy { it.timestamp }
        // trySend does not suspend, so a full or closed channel drops this list.
        scope.trySend(items)
    }
    /**
     * Sends an empty list rather than closing the scope.
     */
    override fun onCancelled(error: DatabaseError) {
        scope.trySend(emptyList())
    }
}
