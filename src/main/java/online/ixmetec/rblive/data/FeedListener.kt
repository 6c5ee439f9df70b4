/*
 * Turns each realtime snapshot of posts into a filtered, enriched, newest-first list of SocialPost
 * values and sends it into the producer channel. Each change launches a coroutine on the producer
 * scope. That coroutine reads the current user's friends, drops deleted posts and posts the user
 * may not see, then fetches author profiles, bookmarks and per-post extras before assembling the
 * list. A counter shared between callbacks lets a build discard its result once a newer snapshot
 * has arrived. A cancelled listen sends an empty list.
 */
package online.ixmetec.rblive.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import online.ixmetec.rblive.model.SocialPost

class FeedListener(
    private val producer: ProducerScope<List<SocialPost>>,
    private val repository: FeedRepository
) : ValueEventListener {
    // Counts the snapshots; a build whose lookups finish after a newer snapshot arrived sends nothing
    @Volatile private var latest = 0

    override fun onDataChange(snapshot: DataSnapshot) {
        // Tags this build with its snapshot's sequence number, so later checks can tell whether a
        // newer snapshot has superseded it.
        val mine = ++latest
        producer.launch {
            try {
                val uid = repository.auth.currentUser?.uid

                // Load friends set for visibility filtering
                val friendSnap = uid?.let {
                    repository.db.getReference("friends").child(it).get().await()
                }
                // A friend entry without a key becomes "". With no signed-in user the set is
                // empty, so only the visibility rules for the viewer's own posts can let
                // non-public posts through.
                val friends = friendSnap?.children?.map { c -> c.key ?: "" }?.toSet() ?: emptySet()

                // Build raw posts
                val rawPosts = snapshot.children.mapNotNull { child ->
                    val p = child.value as? Map<String, Any> ?: return@mapNotNull null
                    // Only a literal Boolean true counts as deleted; any other value, such as the
                    // string "true", keeps the post.
                    if (p["deleted"] == true) return@mapNotNull null
                    val postUid    = p["uid"]?.toString() ?: ""
                    val visibility = p["visibility"]?.toString() ?: "public"

                    val isFriend = friends.contains(postUid)
                    val isMe     = postUid == uid

                    // Skip posts that this user is not allowed to see
                    if (visibility == "private" && !isMe)          return@mapNotNull null
                    // For example, a "friends" post whose author is neither the viewer nor in the
                    // friend set is dropped.
                    if (visibility == "friends" && !isMe && !isFriend) return@mapNotNull null

                    // The third element records whether the viewer is the author or a friend, and
                    // it later becomes isFriend.
                    Triple(child.key ?: "", p, isFriend || isMe)
                }
                // Checked before the costlier lookups so that a stale build stops early. An empty
                // result still sends an empty list, so collectors see the feed cleared.
                if (mine != latest) return@launch
                if (rawPosts.isEmpty()) { producer.trySend(emptyList()); return@launch }

                // Load author profiles
                val authorUids = rawPosts.map { (_, p, _) -> p["uid"]?.toString() ?: "" }
                    .filter { it.isNotEmpty() }.distinct()
                // Each distinct non-empty uid is looked up once, so ten posts by two authors need
                // two profile lookups.
                val authorCache = coroutineScope { loadAuthors(repository, authorUids) }

                // Load bookmarks once
                val savedKeys = uid?.let {
                    repository.db.getReference("bookmarks").child(it).get().await()
                        .children.map { c -> c.key ?: "" }.toSet()
                } ?: emptySet()

                // Load per-post reaction and comment count
                val meta = coroutineScope { loadExtras(repository, uid, rawPosts) }

                // Assemble
                val posts = rawPosts.map { (key, p, isFriend) ->
                    val puid      = p["uid"]?.toString() ?: ""
                    val author    = authorCache[puid]
                    val reaction  = meta[key]
                    // The first element of a post's extras is the viewer's reaction and the second
                    // is the comment count. A post with no entry gets a null reaction and 0
                    // comments.
                    val commCount = meta[key]?.second ?: 0
                    SocialPost(
                        key         = key, uid = puid,
                        content     = p["content"]?.toString() ?: "",
                        image       = p["image"]?.toString()
                            ?.takeIf { it.startsWith("http") || it.startsWith("data:") },
                        video       = p["video"]?.toString()?.takeIf { it.isNotBlank() && it != "null" },
                        timestamp   = (p["timestamp"] as? Number)?.toLong() ?: 0L,
                        likes       = (p["likes"] as? Number)?.toLong() ?: 0L,
                        visibility  = p["visibility"]?.toString() ?: "public",
                        mood        = p["mood"]?.toString()?.takeIf { it.isNotBlank() && it != "null" },
                        authorName  = author?.child("name")?.getValue(String::class.java) ?: "Player",
                        authorPhoto = author?.child("photo")?.getValue(String::class.java)
                            ?: author?.child("photoURL")?.getValue(String::class.java).orEmpty(),
                        authorVerified   = author?.child("verified")?.getValue(Boolean::class.java) == true,
                        isContentCreator = author?.child("isContentCreator")?.getValue(Boolean::class.java) == true,
                        isFriend         = isFriend,
                        myReaction       = reaction?.first,
                        commentCount     = commCount,
                        poll             = FeedRepository.parsePoll(p["poll"], uid.orEmpty()),
                        bookmarked       = savedKeys.contains(key)
                    )
                }.sortedByDescending { it.timestamp }
                // A second staleness check is needed after all the awaits, since sending here
                // could otherwise overwrite a newer list.
                if (mine != latest) return@launch
                // trySend does not suspend, so if the channel is closed or full, this list is
                // dropped.
                producer.trySend(posts)
                // A failed lookup leaves the last list in place
            } catch (_: Exception) { }
        }
    }

    override fun onCancelled(error: DatabaseError) {
        // Sends an empty list, so collectors show an empty feed rather than a stale one.
        producer.trySend(emptyList())
    }
}
