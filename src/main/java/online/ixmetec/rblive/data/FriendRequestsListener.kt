/*
 * Turns each change at a friend-request node into FriendRequest profiles sent to a producer
 * channel. The child keys are the requester ids, and one read of the whole users node fills in
 * each requester's name and photo. The latestChange counter drops results from reads that a newer
 * change has overtaken, and cancellation sends an empty list.
 */
package online.ixmetec.rblive.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.channels.ProducerScope
import online.ixmetec.rblive.model.FriendRequest

class FriendRequestsListener(
    private val scope: ProducerScope<List<FriendRequest>>,
    private val repository: FeedRepository
) : ValueEventListener {
    // Counts the changes; a users read that finishes after a newer change's sends nothing
    private var latestChange = 0

    override fun onDataChange(snapshot: DataSnapshot) {
        val change = ++latestChange
        val ids = snapshot.children.map { it.key.orEmpty() }.filter { it.isNotBlank() }
        // With no ids, an empty list goes out at once and no read starts. Because the counter was
        // already bumped, any pending read from an earlier change is also discarded.
        if (ids.isEmpty()) {
            scope.trySend(emptyList())
            return
        }
        // Resolve each requester's profile from the users node
        repository.db.getReference("users").get()
            .addOnSuccessListener { users ->
                if (change != latestChange) return@addOnSuccessListener
                scope.trySend(ids.map { uid ->
                    val u = users.child(uid)
                    // A missing name becomes Player. A missing photo falls back to photoURL, then
                    // to an empty string.
                    FriendRequest(
                        uid,
                        u.child("name").getValue(String::class.java) ?: "Player",
                        u.child("photo").getValue(String::class.java)
                            ?: u.child("photoURL").getValue(String::class.java)
                            ?: ""
                    )
                })
            }
    }

    override fun onCancelled(error: DatabaseError) {
        scope.trySend(emptyList())
    }
}
