/*
 * Streams a node's comments to a coroutine producer, each with its author's name and photo. Each
 * change is parsed, sorted, then joined with a one-time read of "users". A counter shared with
 * that asynchronous read keeps an older read from sending after a newer change. A cancelled
 * listener sends an empty list.
 */
package online.ixmetec.rblive.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import kotlinx.coroutines.channels.ProducerScope

import online.ixmetec.rblive.model.Comment

internal class CommentsListener(
    private val producer: ProducerScope<List<Comment>>,
    private val repository: SocialRepository
) : ValueEventListener {
        // Counts the changes; a users read that finishes after a newer change's sends nothing
        private var latestChange = 0

        override fun onDataChange(snap: DataSnapshot) {
            val change = ++latestChange
            // A child that is not a map still yields a comment with empty uid and text and time 0.
            val rows = snap.children.map { s ->
                val v = s.value as? Map<*, *>
                Comment(s.key.orEmpty(), v?.get("uid")?.toString().orEmpty(),
                    v?.get("text")?.toString().orEmpty(), (v?.get("time") as? Number)?.toLong() ?: 0L)
            }.sortedBy { it.time }
            // The uid list is empty only when there are no rows, so an empty node sends an empty
            // list without reading users.
            if (rows.map { it.uid }.distinct().isEmpty()) {
                producer.trySend(emptyList()); return
            }
            repository.db.getReference("users").get().addOnSuccessListener { us ->
                val out = rows.map { c ->
                    val u = us.child(c.uid)
                    c.copy(authorName = u.child("name").getValue(String::class.java) ?: "Player",
                        authorPhoto = u.child("photo").getValue(String::class.java).orEmpty())
                }
                if (change != latestChange) return@addOnSuccessListener
                producer.trySend(out)
            }
        }
        override fun onCancelled(error: DatabaseError) {
            producer.trySend(emptyList())
        }
    }
