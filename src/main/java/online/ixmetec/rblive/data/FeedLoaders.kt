/*
 * Suspend helpers that start one Firebase get per id or post key at the same time inside a
 * coroutineScope, then gather the results into maps. If any read fails, the scope cancels the rest
 * and the exception propagates.
 */
package online.ixmetec.rblive.data

import com.google.firebase.database.DataSnapshot
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await

// Fetches every author's user record in parallel, keyed by author id
internal suspend fun loadAuthors(
    repository: FeedRepository, authorIds: List<String>
): Map<String, DataSnapshot> = coroutineScope {
    // With duplicate author ids, both reads are started but the map keeps only the later one.
    authorIds.associateWith { id ->
        async { repository.db.getReference("users").child(id).get().await() }
    }.mapValues { it.value.await() }
}

// For each post key: the user's own reaction (if any) and the comment count
internal suspend fun loadExtras(
    repository: FeedRepository,
    uid: String?,
    raw: List<Triple<String, Map<*, *>, Boolean>>
): Map<String, Pair<String?, Int>> = coroutineScope {
    raw.map { (key, _, _) ->
        async {
            var myReaction: String? = null
            if (uid != null) {
                val likeVal = repository.db.getReference("postLikes").child(key).child(uid).get().await().value
                // Any stored value other than null or false counts as the reaction, so a stored
                // false means no reaction.
                if (likeVal != null && likeVal.toString() != "null" && likeVal.toString() != "false") {
                    myReaction = likeVal.toString()
                }
            }
            val commentCount = repository.db.getReference("postComments").child(key).get().await().childrenCount.toInt()
            key to (myReaction to commentCount)
        }
    }.awaitAll().toMap()
}
