/*
 * Builds a user's inbox: one row per conversation partner, holding the latest message with that
 * partner, newest conversation first. Messages come from joined.children, not from the snapshot
 * passed to onDataChange. Each change collects the latest messages, then reads "users" once for
 * partner names and photos. A counter shared with that asynchronous read drops a stale result.
 * Unlike the comments listener, an empty inbox still waits for the users read before it sends.
 */
package online.ixmetec.rblive.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import kotlinx.coroutines.channels.ProducerScope

import online.ixmetec.rblive.model.Conversation

internal class InboxListener(
    private val repository: SocialRepository,
    private val uid: String,
    private val producer: ProducerScope<List<Conversation>>
) : ValueEventListener {
        // The messages sent to and by this user, each from its own query
        internal val joined = JoinedQueries(this)
        // Counts the changes; a users read that finishes after a newer change's sends nothing
        private var latestChange = 0

        override fun onDataChange(snap: DataSnapshot) {
            val change = ++latestChange
            // Latest message per conversation partner
            val latest = LinkedHashMap<String, Map<*, *>>()
            for (s in joined.children) {
                val v = s.value as? Map<*, *> ?: continue
                val from = v["from"]?.toString().orEmpty()
                val to = v["to"]?.toString().orEmpty()
                // Messages where this user is neither sender nor receiver are skipped.
                if (from != uid && to != uid) continue
                val partner = if (from == uid) to else from
                val prev = latest[partner]
                val ts = (v["timestamp"] as? Number)?.toLong() ?: 0L
                val pts = (prev?.get("timestamp") as? Number)?.toLong() ?: 0L
                // On equal timestamps the message met later wins, and a missing timestamp counts
                // as 0. With A→me at 10 and me→A at 12, the second is kept for partner A.
                if (prev == null || ts >= pts) latest[partner] = v
            }
            repository.db.getReference("users").get().addOnSuccessListener { us ->
                val out = latest.map { (partner, v) ->
                    val u = us.child(partner)
                    val from = v["from"]?.toString().orEmpty()
                    // A message with blank text is shown as "Photo".
                    val text = v["text"]?.toString().orEmpty().ifBlank { "Photo" }
                    Conversation(
                        partner,
                        u.child("name").getValue(String::class.java) ?: "Player",
                        u.child("photo").getValue(String::class.java).orEmpty(),
                        text,
                        (v["timestamp"] as? Number)?.toLong() ?: 0L,
                        from == uid
                    )
                }.sortedByDescending { it.timestamp }
                if (change != latestChange) return@addOnSuccessListener
                producer.trySend(out)
            }
        }
        override fun onCancelled(error: DatabaseError) {
            producer.trySend(emptyList())
        }
    }
