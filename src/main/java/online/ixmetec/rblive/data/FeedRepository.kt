/*
 * Wraps Firebase Auth, Realtime Database and Storage for a social feed: posts, media uploads,
 * likes and emoji reactions, friends, polls, bookmarks, referrals and verification requests. Each
 * observe method turns a value listener into a callbackFlow, passing the flow's producer (and
 * sometimes the repository) to a listener class, and removes the listener when collection stops.
 * Suspend methods read the signed-in uid first and then await each Firebase task in turn; without
 * a user they return quietly, return a message string, or throw in uploadMedia. Counters are
 * changed with ServerValue.increment, and only the referral claim uses a transaction, through
 * setOnce.
 */
package online.ixmetec.rblive.data

import android.content.Context
import android.net.Uri
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.ServerValue
import com.google.firebase.database.Transaction
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import online.ixmetec.rblive.model.CashoutItem
import online.ixmetec.rblive.model.FriendRequest
import online.ixmetec.rblive.model.PollData
import online.ixmetec.rblive.model.SocialPost
import online.ixmetec.rblive.model.TxItem
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Dependencies default to the process-wide Firebase instances; auth and db are internal so other
 * code in the module can read them.
 */
class FeedRepository(
    internal val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    internal val db: FirebaseDatabase = FirebaseDatabase.getInstance(),
    private val storage: FirebaseStorage = FirebaseStorage.getInstance(),
) {

    /**
     * Emits the last 50 posts by key order, which for push keys is creation order. awaitClose
     * keeps the flow open until the collector cancels and then detaches the listener.
     */
    fun observeFeed(): Flow<List<SocialPost>> = callbackFlow {
        val ref = db.getReference("socialPosts").limitToLast(50)
        val listener = FeedListener(this, this@FeedRepository)
        ref.addValueEventListener(listener)
        awaitClose { ref.removeEventListener(listener) }
    }

    suspend fun createPost(
        text: String,
        mood: String? = null,
        imageUrl: String? = null,
        videoUrl: String? = null,
        visibility: String = "public",
        pollQuestion: String? = null,
        pollOptions: List<String>? = null,
    ) {
        // Without a signed-in user nothing is written and no error is raised, so callers cannot
        // tell the post was dropped.
        val uid = auth.currentUser?.uid ?: return
        // push() creates a unique, time-ordered key on the client before any data is written.
        val ref = db.getReference("socialPosts").push()
        // The timestamp comes from the device clock. likes starts at 0 so later increments have a
        // number to add to.
        val data = mutableMapOf<String, Any>(
            "uid" to uid,
            "content" to text,
            "timestamp" to System.currentTimeMillis(),
            "likes" to 0,
            "visibility" to visibility,
        )
        // Optional fields are left out entirely when null or blank, so readers must treat a
        // missing key as "none".
        if (!mood.isNullOrBlank()) data["mood"] = mood
        if (!imageUrl.isNullOrBlank()) data["image"] = imageUrl
        if (!videoUrl.isNullOrBlank()) data["video"] = videoUrl
        // Extract and store hashtags
        val hashtagRegex = "#(\\w+)".toRegex()
        // Example: "Fun #Beach day #beach!" gives ["beach", "beach"]; duplicates are kept, and \w
        // stops at punctuation, so "#rb-live" yields "rb".
        val tags = hashtagRegex.findAll(text).map { it.groupValues[1].lowercase() }.toList()
        if (tags.isNotEmpty()) data["hashtags"] = tags
        // A poll is stored only with a non-blank question and at least one option; parsePoll later
        // rejects fewer than two options and treats missing votes as empty.
        if (!pollQuestion.isNullOrBlank() && !pollOptions.isNullOrEmpty()) {
            data["poll"] = mapOf(
                "question" to pollQuestion,
                "options" to pollOptions,
                "votes" to emptyMap<String, Any>(),
            )
        }
        ref.setValue(data).await()
    }

    /**
     * Reads the whole file into memory. Any kind other than "video" gets a jpg extension. The path
     * is keyed by uid and millisecond, so two uploads by one user in the same millisecond share a
     * name.
     */
    suspend fun uploadMedia(context: Context, uri: Uri, kind: String): String {
        val uid = auth.currentUser?.uid ?: throw IllegalStateException("Not signed in")
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalStateException("Could not read file")
        val ext = if (kind == "video") "mp4" else "jpg"
        val ref = storage.reference.child("posts/$uid/${System.currentTimeMillis()}.$ext")
        ref.putBytes(bytes).await()
        // The download URL is requested only after putBytes completes, because the object must
        // exist first.
        return ref.downloadUrl.await().toString()
    }

    /**
     * Whether postLikes/<key>/<uid> exists decides the direction; the marker and the likes counter
     * are two separate writes.
     */
    suspend fun toggleLike(post: SocialPost) {
        val uid = auth.currentUser?.uid ?: return
        val likeRef = db.getReference("postLikes").child(post.key).child(uid)
        val postRef = db.getReference("socialPosts").child(post.key).child("likes")
        val liked = likeRef.get().await().exists()
        if (!liked) {
            // Storing the heart emoji lets react() treat this like as that reaction.
            likeRef.setValue("❤️").await()
            postRef.setValue(ServerValue.increment(1)).await()
        } else {
            likeRef.removeValue().await()
            postRef.setValue(ServerValue.increment(-1)).await()
        }
    }

    /**
     * Requests live under the target's node keyed by the sender, so a user's incoming requests are
     * the children of friendRequests/<me>. Requests to oneself are ignored.
     */
    suspend fun sendFriendRequest(targetUid: String) {
        val me = auth.currentUser?.uid ?: return
        if (me == targetUid) return
        db.getReference("friendRequests").child(targetUid).child(me).setValue(true).await()
    }

    /**
     * Both directions of the friendship are written before the request is removed.
     */
    suspend fun acceptFriend(requesterUid: String) {
        val me = auth.currentUser?.uid ?: return
        db.getReference("friends").child(me).child(requesterUid).setValue(true).await()
        db.getReference("friends").child(requesterUid).child(me).setValue(true).await()
        db.getReference("friendRequests").child(me).child(requesterUid).removeValue().await()
    }

    suspend fun declineFriend(requesterUid: String) {
        val me = auth.currentUser?.uid ?: return
        db.getReference("friendRequests").child(me).child(requesterUid).removeValue().await()
    }

    /**
     * Keyed by uid, so each user holds one vote and voting again overwrites it.
     */
    suspend fun votePoll(postKey: String, optionIndex: Int) {
        val uid = auth.currentUser?.uid ?: return
        db.getReference("socialPosts").child(postKey)
            .child("poll").child("votes").child(uid).setValue(optionIndex).await()
    }

    suspend fun toggleBookmark(postKey: String) {
        val uid = auth.currentUser?.uid ?: return
        val ref = db.getReference("bookmarks").child(uid).child(postKey)
        val existing = ref.get().await()
        if (existing.exists()) ref.removeValue().await() else ref.setValue(true).await()
    }

    /**
     * Soft delete: only a deleted flag is set and the post data stays. If the stored uid differs
     * from the current user, nothing happens and no error is raised.
     */
    suspend fun deletePost(postKey: String) {
        val uid = auth.currentUser?.uid ?: return
        val owner = db.getReference("socialPosts").child(postKey).child("uid")
            .get().await().getValue(String::class.java)
        if (owner == uid) {
            db.getReference("socialPosts").child(postKey).child("deleted").setValue(true).await()
        }
    }

    /**
     * Examples: no reaction, tap 😂 sets it and adds 1; existing 😂, tap 😮 replaces it with no count
     * change; existing 😂, tap 😂 removes it and subtracts 1. Shares postLikes with toggleLike, so
     * likes counts reacting users.
     */
    suspend fun react(post: SocialPost, emoji: String) {
        val uid = auth.currentUser?.uid ?: return
        val likeRef = db.getReference("postLikes").child(post.key).child(uid)
        val postRef = db.getReference("socialPosts").child(post.key).child("likes")
        val existing = likeRef.get().await().getValue(String::class.java)
        if (existing != emoji) {
            likeRef.setValue(emoji).await()
            if (existing.isNullOrBlank()) postRef.setValue(ServerValue.increment(1)).await()
        } else {
            likeRef.removeValue().await()
            postRef.setValue(ServerValue.increment(-1)).await()
        }
    }

    /**
     * Among redemptions whose status equals "sent", keeps the last 30 by key.
     */
    fun observeCashouts(): Flow<List<CashoutItem>> = callbackFlow {
        val ref = db.getReference("redemptions").orderByChild("status").equalTo("sent")
            .limitToLast(30)
        val listener = CashoutListener(this)
        ref.addValueEventListener(listener)
        awaitClose { ref.removeEventListener(listener) }
    }

    /**
     * With no user, close() ends the flow with no emission; callbackFlow requires the channel to
     * be closed before the block returns without awaitClose.
     */
    fun observeFriendRequests(): Flow<List<FriendRequest>> = callbackFlow {
        val me = auth.currentUser?.uid ?: run { close(); return@callbackFlow }
        val ref = db.getReference("friendRequests").child(me)
        val listener = FriendRequestsListener(this, this@FeedRepository)
        ref.addValueEventListener(listener)
        awaitClose { ref.removeEventListener(listener) }
    }

    fun observeFriendCount(): Flow<Int> = callbackFlow {
        val me = auth.currentUser?.uid ?: run { close(); return@callbackFlow }
        val ref = db.getReference("friends").child(me)
        val listener = FriendCountListener(this)
        ref.addValueEventListener(listener)
        awaitClose { ref.removeEventListener(listener) }
    }

    /**
     * Filters redemptions by the current uid on the server; the listener also receives the
     * repository and uid.
     */
    fun observeHistory(): Flow<List<TxItem>> = callbackFlow {
        val uid = auth.currentUser?.uid ?: run { close(); return@callbackFlow }
        val histRef = db.getReference("redemptions").orderByChild("uid").equalTo(uid)
        val callback = CoinHistoryListener(this@FeedRepository, uid, this)
        histRef.addValueEventListener(callback)
        awaitClose { histRef.removeEventListener(callback) }
    }

    /**
     * updateChildren merges, so only name, bio and any non-blank photo or cover change; other
     * profile fields stay as they are.
     */
    suspend fun saveProfile(name: String, bio: String, photoUrl: String?, coverUrl: String?) {
        val uid = auth.currentUser?.uid ?: return
        val updates = mutableMapOf<String, Any>("name" to name, "bio" to bio)
        if (!photoUrl.isNullOrBlank()) updates["photo"] = photoUrl
        if (!coverUrl.isNullOrBlank()) updates["cover"] = coverUrl
        db.getReference("users").child(uid).updateChildren(updates).await()
    }

    /**
     * Returns a user-facing message in every outcome instead of throwing on validation. The code
     * is compared after trim and uppercase, so " ab12 " matches "AB12".
     */
    suspend fun claimReferral(code: String): String {
        val uid = auth.currentUser?.uid ?: return "Not signed in"
        val clean = code.trim().uppercase()
        if (clean.isBlank()) return "Please enter a referral code."

        // Check if user already used a referral
        val me = db.getReference("users").child(uid).get().await()
        if (!me.child("referredBy").getValue(String::class.java).isNullOrBlank())
            return "You have already claimed a referral code."
        if (me.child("refCode").getValue(String::class.java)?.uppercase() == clean)
            return "You cannot use your own code."

        // Find referrer by code
        val snap = db.getReference("users").orderByChild("refCode").equalTo(clean).get().await()
        if (!snap.exists()) return "Invalid code. Please try again."

        // If several users share the code, the first child returned is taken as the referrer.
        val referrerUid = snap.children.first().key ?: return "Invalid code."
        if (referrerUid == uid) return "You cannot use your own code."

        // Mark referral used
        if (!setOnce(db.getReference("users").child(uid).child("referredBy"), clean))
            return "You have already claimed a referral code."

        // Give referrer 25,000 bonus points
        val refPoints = db.getReference("users").child(referrerUid).child("points")
        // The following writes are awaited one by one; an exception from any of them propagates
        // while earlier writes, including referredBy, remain.
        refPoints.setValue(ServerValue.increment(25000)).await()

        // Increment referralCount
        val countRef = db.getReference("users").child(referrerUid).child("referralCount")
        countRef.setValue(ServerValue.increment(1)).await()

        // Notify referrer
        val myName = me.child("name").getValue(String::class.java) ?: "Someone"
        db.getReference("notifications").child(referrerUid).push().setValue(mapOf(
            "type" to "referral",
            "msg" to "$myName claimed your referral code! You earned 25,000 pts!",
            "time" to System.currentTimeMillis(),
            "read" to false,
        )).await()
        db.getReference("rbCoinHistory").child(referrerUid).push().setValue(mapOf(
            "type" to "earn",
            "amount" to 25000,
            "label" to "Referral Bonus — $myName used your code!",
            "source" to "referral",
            "timestamp" to System.currentTimeMillis(),
        )).await()

        // The referrer's name is read from the query snapshot, not re-fetched.
        val refName = snap.children.first().child("name").getValue(String::class.java) ?: "them"
        return "$refName got 25,000 pts bonus!"
    }

    suspend fun requestVerification(): String {
        val uid = auth.currentUser?.uid ?: return "Not signed in"
        val me = db.getReference("users").child(uid).get().await()
        if (me.child("verified").getValue(Boolean::class.java) == true)
            return "You already have a verification badge!"
        if (me.child("verificationStatus").getValue(String::class.java) == "pending")
            return "Your verification request is pending review."

        // createdAt is preferred, then joinedAt. Example: joined 10 days 5 hours ago gives days =
        // 10; with neither field days is 0, which fails the 7-day rule.
        val joined = me.child("createdAt").getValue(Long::class.java)
            ?: me.child("joinedAt").getValue(Long::class.java) ?: 0L
        val days = if (joined > 0) ((System.currentTimeMillis() - joined) / 86_400_000L).toInt() else 0

        val myFriends = db.getReference("friends").child(uid).get().await().childrenCount.toInt()
        // Counts every post with this uid, including ones flagged deleted.
        val myPosts = db.getReference("socialPosts").orderByChild("uid").equalTo(uid)
            .get().await().childrenCount.toInt()
        val wins = me.child("bingoWins").getValue(Long::class.java) ?: 0L

        val failures = mutableListOf<String>()
        if (myFriends < 10) failures.add("At least 10 friends (you have $myFriends)")
        if (myPosts < 5)    failures.add("At least 5 posts (you have $myPosts)")
        if (days < 7)      failures.add("Account at least 7 days old (yours: $days)")
        if (wins < 3L)     failures.add("At least 3 bingo wins (you have $wins)")

        // All unmet requirements are reported together, one bullet each, and nothing is written.
        if (failures.isNotEmpty()) return "Requirements not met:\n" + failures.joinToString("\n") { "• $it" }

        // Setting status to pending makes the check above refuse repeat requests.
        db.getReference("users").child(uid).updateChildren(mapOf(
            "verificationStatus" to "pending",
            "verificationRequestedAt" to System.currentTimeMillis(),
        )).await()
        return "Verification request submitted! Please wait for admin approval."
    }

    /** Sets [ref] to [value] in a transaction only while it is blank; true when this call set it, false when a
     *  racing call (a second tap on claim) set it first. */
    private suspend fun setOnce(ref: DatabaseReference, value: String): Boolean = suspendCancellableCoroutine { cont ->
        ref.runTransaction(object : Transaction.Handler {
            // The handler may run more than once, first against a locally cached value that can be
            // null; it aborts as soon as a non-blank value is present.
            override fun doTransaction(currentData: MutableData): Transaction.Result {
                if (!currentData.getValue(String::class.java).isNullOrBlank()) return Transaction.abort()
                currentData.value = value
                return Transaction.success(currentData)
            }

            override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
                // An abort completes without error and committed false, so setOnce returns false.
                if (error != null) cont.resumeWithException(error.toException()) else cont.resume(committed)
            }
        })
    }

    companion object {
        /**
         * Returns null unless raw is a map with a non-blank question and at least two options.
         * Vote values may be numbers (database Longs become Int) or numeric strings; others are
         * dropped, so {"a": 1, "b": "2", "c": "x"} gives {a=1, b=2}.
         */
        internal fun parsePoll(raw: Any?, myUid: String): PollData? {
            val map = raw as? Map<*, *> ?: return null
            val question = map["question"]?.toString() ?: ""
            if (question.isBlank()) return null
            val options = (map["options"] as? List<*>)?.map { it.toString() } ?: emptyList()
            if (options.size < 2) return null
            val votesRaw = map["votes"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
            val votes = votesRaw.entries.mapNotNull { (k, v) ->
                val uid = k?.toString() ?: return@mapNotNull null
                val idx = (if (v is Number) v.toInt() else v?.toString()?.toIntOrNull()) ?: return@mapNotNull null
                uid to idx
            }.toMap()
            return PollData(question, options, votes)
        }
    }
}
