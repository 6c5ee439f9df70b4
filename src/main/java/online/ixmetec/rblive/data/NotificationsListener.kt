/*
 * Turns each snapshot of a notifications node into a list of AppNotif, newest first, and pushes it
 * into the channel of the given producer scope. A cancelled listen sends an empty list instead.
 */
package online.ixmetec.rblive.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.channels.ProducerScope
import online.ixmetec.rblive.model.AppNotif

internal class NotificationsListener(
    private val scope: ProducerScope<List<AppNotif>>
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val items = snapshot.children.map { child ->
            val value = child.value as? Map<String, Any?>
            // Missing fields fall back to empty strings and a time of 0, so undated entries sort
            // last; read is true only when the stored value is the Boolean true.
            AppNotif(
                key = child.key ?: "",
                msg = value?.get("msg")?.toString() ?: "",
                time = (value?.get("time") as? Number)?.toLong() ?: 0L,
                type = value?.get("type")?.toString() ?: "",
                from = value?.get("from")?.toString() ?: "",
                read = value?.get("read") == true
            )
        }.sortedByDescending { it.time }
        // trySend does not suspend, so a full or closed channel drops this list.
        scope.trySend(items)
    }

    override fun onCancelled(error: DatabaseError) {
        scope.trySend(emptyList())
    }
}
