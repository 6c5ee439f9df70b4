/*
 * Turns each change of a Firebase Realtime Database node into a list of video posts and sends it
 * to a coroutine producer. onDataChange keeps only children that carry a video link, reverses
 * their order, then reads the whole "users" node once to add each author's name and photo. The
 * change counter is shared between the change callback and that asynchronous read, so a stale
 * result is dropped. A cancelled listener sends an empty list.
 */
package online.ixmetec.rblive.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import kotlinx.coroutines.channels.ProducerScope

import online.ixmetec.rblive.model.SocialPost

internal class BeatsListener(
    private val repository: SocialRepository,
    private val producer: ProducerScope<List<SocialPost>>
) : ValueEventListener {
    // Counts the changes; a users read that finishes after a newer change's sends nothing
    private var latestChange = 0

    override fun onDataChange(snapshot: DataSnapshot) {
        val change = ++latestChange
        // Reversing puts the snapshot's last child first.
        val videos = snapshot.children.mapNotNull { s ->
            val v = s.value as? Map<*, *> ?: return@mapNotNull null
            // "video" wins over "videoUrl"; a child with neither, or a blank value, is left out.
            val video = (v["video"] ?: v["videoUrl"])?.toString().orEmpty()
            if (video.isBlank()) null else Triple(s.key.orEmpty(), v, video)
        }.reversed()

        repository.db.getReference("users").get().addOnSuccessListener { users ->
            val posts = videos.map { (key, v, video) ->
                val uid = v["uid"]?.toString().orEmpty()
                val u = users.child(uid)
                // An author missing from users gets the name "Player" and an empty photo.
                SocialPost(
                    key, uid, v["content"]?.toString().orEmpty(), video = video,
                    timestamp = (v["timestamp"] as? Number)?.toLong() ?: 0L,
                    likes = (v["likes"] as? Number)?.toLong() ?: 0L,
                    authorName = u.child("name").getValue(String::class.java) ?: "Player",
                    authorPhoto = u.child("photo").getValue(String::class.java).orEmpty()
                )
            }
            if (change != latestChange) return@addOnSuccessListener
            // trySend does not suspend, so a list the channel cannot take now is dropped.
            producer.trySend(posts)
        }
    }

    override fun onCancelled(error: DatabaseError) {
        producer.trySend(emptyList())
    }
}
