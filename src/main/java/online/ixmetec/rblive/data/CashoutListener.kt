/*
 * Turns each snapshot of cashout records into a newest-first list of CashoutItem and pushes it
 * into the producer scope's channel, so the consumer gets a fresh list on every change. A
 * cancelled read sends an empty list rather than closing the channel.
 */
package online.ixmetec.rblive.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.channels.ProducerScope
import online.ixmetec.rblive.model.CashoutItem

class CashoutListener(
    private val producer: ProducerScope<List<CashoutItem>>
) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        // Only sent cashouts with a numeric amount, newest first
        val list = snapshot.children
            .mapNotNull { child ->
                val d = child.value as? Map<*, *> ?: return@mapNotNull null
                if (d["status"]?.toString() != "sent") return@mapNotNull null
                val amt = (d["amount"] as? Number)?.toDouble() ?: return@mapNotNull null
                // ts prefers approvedAt, then timestamp, then 0, so undated items sort to the end.
                CashoutItem(
                    name   = d["name"]?.toString() ?: "Player",
                    amount = amt,
                    method = d["method"]?.toString() ?: "gcash",
                    photo  = d["photo"]?.toString() ?: "",
                    ts     = (d["approvedAt"] as? Number)?.toLong()
                        ?: (d["timestamp"] as? Number)?.toLong() ?: 0L
                )
            }
            .sortedByDescending { it.ts }

        // trySend does not suspend; if the channel rejects the list, the result is ignored and
        // that update is lost.
        producer.trySend(list)
    }

    override fun onCancelled(error: DatabaseError) {
        producer.trySend(emptyList())
    }
}
