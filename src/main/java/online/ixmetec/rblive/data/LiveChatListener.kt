/*
 * Sends every change of a live chat node to a coroutine producer as chat lines, in snapshot order,
 * with no user lookup and no change counter. The list is sent inside the callback itself. A child
 * that is not a map becomes a line with empty fields and time 0.
 */
package online.ixmetec.rblive.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import kotlinx.coroutines.channels.ProducerScope

import online.ixmetec.rblive.model.ChatLine

internal class LiveChatListener(
    private val producer: ProducerScope<List<ChatLine>>
) : ValueEventListener {
        override fun onDataChange(snap: DataSnapshot) {
            val lines = snap.children.map { s ->
                val v = s.value as? Map<*, *>
                ChatLine(
                    s.key.orEmpty(), v?.get("uid")?.toString().orEmpty(),
                    v?.get("name")?.toString().orEmpty(), v?.get("msg")?.toString().orEmpty(),
                    v?.get("pfp")?.toString().orEmpty(), (v?.get("time") as? Number)?.toLong() ?: 0L
                )
            }
            producer.trySend(lines)
        }
        override fun onCancelled(error: DatabaseError) {
            producer.trySend(emptyList())
        }
    }
