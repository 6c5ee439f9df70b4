/*
 * Collects stories newer than a cutoff that moves forward with elapsed time, and marks each as
 * seen when the signed-in user's uid is in its seenBy map. Each change then reads the whole users
 * node to add author name and photo before sending. Because that read finishes later, a change
 * counter makes sure only the newest change's list reaches the scope.
 */
package online.ixmetec.rblive.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.channels.ProducerScope
import online.ixmetec.rblive.model.StoryItem

internal class StoriesListener(
    private val repository: SocialRepository,
    private val cutoff: Long,
    private val scope: ProducerScope<List<StoryItem>>
) : ValueEventListener {
    private val subscribedAt = System.currentTimeMillis()
    // Counts the changes; a users read that finishes after a newer change's sends nothing
    private var latestChange = 0

    override fun onDataChange(snapshot: DataSnapshot) {
        // Example: change 1 starts a users read, then change 2 sets latestChange to 2, so change
        // 1's result is dropped when it arrives.
        val change = ++latestChange
        // The cutoff moves on with the clock from when the stories were subscribed to
        val cutoff = this.cutoff + (System.currentTimeMillis() - subscribedAt)
        val myUid = repository.auth.currentUser?.uid
        val items = snapshot.children.mapNotNull { child ->
            val value = child.value as? Map<String, Any?> ?: return@mapNotNull null
            val timestamp = (value["timestamp"] as? Number)?.toLong() ?: 0L
            // With a cutoff of 1000 and 60000 ms since subscribing, the limit is 61000, so a story
            // stamped 50000 is dropped, and so is a story with no timestamp (0).
            if (timestamp < cutoff) return@mapNotNull null
            val uid = value["uid"]?.toString().orEmpty()
            val seenBy = value["seenBy"] as? Map<String, Any?>
            // With no signed-in user, seen stays false for every story.
            StoryItem(
                key = child.key ?: "",
                uid = uid,
                type = value["type"]?.toString() ?: "text",
                text = value["text"]?.toString().orEmpty(),
                image = value["image"]?.toString().orEmpty(),
                bg = value["bg"]?.toString().orEmpty(),
                timestamp = timestamp,
                seen = myUid != null && seenBy?.containsKey(myUid) == true
            )
        }.sortedByDescending { it.timestamp }

        repository.db.getReference("users").get().addOnSuccessListener { usersSnap ->
            val enriched = items.map { story ->
                val user = usersSnap.child(story.uid)
                // A user node without a name shows "Player", and one without a photo gets an empty
                // photo string.
                story.copy(
                    authorName = user.child("name").getValue(String::class.java) ?: "Player",
                    authorPhoto = user.child("photo").getValue(String::class.java).orEmpty()
                )
            }
            if (change != latestChange) return@addOnSuccessListener
            scope.trySend(enriched)
        }
    }

    /**
     * Sends an empty list rather than closing the scope.
     */
    override fun onCancelled(error: DatabaseError) {
        scope.trySend(emptyList())
    }
}
