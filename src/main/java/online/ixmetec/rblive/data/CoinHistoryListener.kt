/*
 * Turns each change at the listened-to node into TxItem lists sent to a producer channel. Each
 * child becomes a cashout item; then the last 30 rbCoinHistory entries for uid are read once and
 * merged in. The latestChange counter tags each change, so only the newest change's read may send.
 * If that read fails, the cashouts are sent alone, and a cancelled listener sends an empty list.
 */
package online.ixmetec.rblive.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.channels.ProducerScope
import online.ixmetec.rblive.model.TxItem

class CoinHistoryListener(
    private val repository: FeedRepository,
    private val uid: String,
    private val scope: ProducerScope<List<TxItem>>
) : ValueEventListener {
    // Counts the changes; a ledger read that finishes after a newer change's sends nothing
    private var latestChange = 0

    override fun onDataChange(snapshot: DataSnapshot) {
        // The local copy fixes this change's number, and the callbacks compare it with
        // latestChange, which any later change will have bumped.
        val change = ++latestChange
        val cashout = snapshot.children.map { child ->
            val v = child.value as? Map<*, *>
            // Missing fields get defaults: item becomes Cashout, status becomes pending, timestamp
            // becomes 0 (so the item sorts last) and amount becomes empty. An amount of 500
            // becomes ₱500.
            TxItem(
                v?.get("item")?.toString() ?: "Cashout",
                v?.get("status")?.toString() ?: "pending",
                (v?.get("timestamp") as? Number)?.toLong() ?: 0L,
                v?.get("amount")?.toString()?.let { "₱$it" } ?: ""
            )
        }.sortedByDescending { it.time }
        // Merge the latest coin history entries; fall back to cashouts only on failure
        repository.db.getReference("rbCoinHistory").child(uid).limitToLast(30).get()
            .addOnSuccessListener { coinSnap ->
                val coins = coinSnap.children.map { child ->
                    val v = child.value as? Map<*, *>
                    val amt = (v?.get("amount") as? Number)?.toLong() ?: 0L
                    val type = v?.get("type")?.toString() ?: "earn"
                    TxItem(
                        // Strip HTML tags from the label
                        v?.get("label")?.toString()?.replace(Regex("<[^>]+>"), "") ?: type,
                        type,
                        (v?.get("timestamp") as? Number)?.toLong() ?: 0L,
                        (if (type == "earn") "+" else "-") + String.format("%,d", amt)
                    )
                }
                if (change != latestChange) return@addOnSuccessListener
                // The result is newest first and capped at 40 entries in total.
                scope.trySend((cashout + coins).sortedByDescending { it.time }.take(40))
            }
            .addOnFailureListener { if (change == latestChange) scope.trySend(cashout) }
    }

    override fun onCancelled(error: DatabaseError) {
        scope.trySend(emptyList())
    }
}
