/*
 * Reads and writes the Firebase Realtime Database for comments, stories, posts, live chat, private
 * messages, cashouts, notifications, support messages and skins, always on behalf of the user
 * currently signed in to FirebaseAuth. Each observe function is a callbackFlow that attaches a
 * value listener to a path or query, gives the listener the flow's producer scope, and detaches it
 * in awaitClose when collection stops. Suspend functions check for a signed-in user first and
 * either return quietly or return a message string when there is none. Some writes also push a
 * notification under the recipient's uid or add a spend record under rbCoinHistory.
 */
package online.ixmetec.rblive.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import online.ixmetec.rblive.model.AppNotif
import online.ixmetec.rblive.model.ChatLine
import online.ixmetec.rblive.model.Comment
import online.ixmetec.rblive.model.Conversation
import online.ixmetec.rblive.model.DirectMessage
import online.ixmetec.rblive.model.SocialPost
import online.ixmetec.rblive.model.StoryItem
import online.ixmetec.rblive.model.SupportTicket

/**
 * Social & monetization layer.
 */
class SocialRepository(
    internal val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    internal val db: FirebaseDatabase = FirebaseDatabase.getInstance()
) {
    // ---------- COMMENTS ----------
    fun observeComments(postKey: String): Flow<List<Comment>> = callbackFlow {
        val ref = db.getReference("postComments").child(postKey)
        val listener = CommentsListener(this, this@SocialRepository)
        ref.addValueEventListener(listener)
        // awaitClose keeps the flow open until the collector cancels and then removes the
        // listener, so no database listener outlives its collector.
        awaitClose { ref.removeEventListener(listener) }
    }

    /**
     * The comment is written first, and only then is the post read to decide on a notification, so
     * a missing or self-owned post still keeps the comment.
     */
    suspend fun addComment(postKey: String, text: String) {
        val u = auth.currentUser ?: return
        db.getReference("postComments").child(postKey).push().setValue(
            mapOf("uid" to u.uid, "text" to text, "time" to System.currentTimeMillis())
        ).await()
        // Notify the post author, unless they commented on their own post
        val post = db.getReference("socialPosts").child(postKey).get().await()
        val authorUid = post.child("uid").getValue(String::class.java)
        // A post with no uid field, or a comment on one's own post, ends here without a
        // notification.
        if (authorUid == null || authorUid == u.uid) return
        val me = db.getReference("users").child(u.uid).get().await()
        // The commenter's name falls back to "Someone", and this push is started but not awaited,
        // so addComment can return before it is stored.
        db.getReference("notifications").child(authorUid).push().setValue(
            mapOf("msg" to "${me.child("name").getValue(String::class.java) ?: "Someone"} commented on your post",
                "time" to System.currentTimeMillis(), "type" to "comment", "from" to u.uid,
                "postId" to postKey)
        )
    }

    // ---------- STORIES ----------
    fun observeStories(): Flow<List<StoryItem>> = callbackFlow {
        // The window is 24 × 60 × 60 × 1000 = 86,400,000 ms. For example, at now = 1,000,000,000
        // the cutoff is 913,600,000. It is fixed once, when collection starts.
        val cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000
        val ref = db.getReference("stories")
        val listener = StoriesListener(this@SocialRepository, cutoff, this)
        ref.addValueEventListener(listener)
        awaitClose { ref.removeEventListener(listener) }
    }

    suspend fun publishTextStory(text: String) {
        val u = auth.currentUser ?: return
        // Each call makes a new key with push(), and every text story gets the same fixed
        // background string.
        db.getReference("stories").push().setValue(
            mapOf(
                "uid" to u.uid,
                "timestamp" to System.currentTimeMillis(),
                "type" to "text",
                "text" to text,
                "bg" to "linear-gradient(135deg,#0f172a,#1e293b)"
            )
        ).await()
    }

    suspend fun markStorySeen(key: String) {
        val u = auth.currentUser ?: return
        // The seen flag is keyed by the viewer's uid, so repeated calls overwrite one value. The
        // write is not awaited.
        db.getReference("stories").child(key).child("seenBy").child(u.uid).setValue(true)
    }

    // ---------- BEATS (social) ----------
    fun observeBeats(): Flow<List<SocialPost>> = callbackFlow {
        // Without an orderBy, limitToLast(100) keeps the last 100 posts in key order.
        val ref = db.getReference("socialPosts").limitToLast(100)
        val listener = BeatsListener(this@SocialRepository, this)
        ref.addValueEventListener(listener)
        awaitClose { ref.removeEventListener(listener) }
    }

    // ---------- LIVE CHAT ----------
    fun observeLiveChat(): Flow<List<ChatLine>> = callbackFlow {
        val ref = db.getReference("chats").limitToLast(80)
        val listener = LiveChatListener(this)
        ref.addValueEventListener(listener)
        awaitClose { ref.removeEventListener(listener) }
    }

    /**
     * Name and photo come from the caller, not from the users node. Only the uid is taken from
     * auth.
     */
    suspend fun sendLiveChat(text: String, name: String, photo: String) {
        val u = auth.currentUser ?: return
        val now = System.currentTimeMillis()
        db.getReference("chats").push().setValue(
            mapOf("name" to name, "msg" to text, "pfp" to photo, "uid" to u.uid, "time" to now)
        ).await()
    }

    // ---------- PRIVATE MESSAGES ----------
    fun observeInbox(): Flow<List<Conversation>> = callbackFlow {
        // When no user is signed in, the channel is closed before returning. The flow then ends
        // empty instead of failing callbackFlow's demand for awaitClose.
        val me = auth.currentUser?.uid ?: run { close(); return@callbackFlow }
        // Only this user's messages are read: those sent to them (ref) and those they sent
        val ref = db.getReference("messages").limitToLast(200)
            .orderByChild("to").equalTo(me)
        val sent = db.getReference("messages").limitToLast(200)
            .orderByChild("from").equalTo(me)
        val inbox = InboxListener(this@SocialRepository, me, this)
        // Both listeners come from the same inbox.joined object, one attached to received messages
        // and one to sent messages. Each is removed again in awaitClose.
        val listener = inbox.joined.part()
        val mine = inbox.joined.part()
        ref.addValueEventListener(listener)
        sent.addValueEventListener(mine)
        awaitClose { ref.removeEventListener(listener); sent.removeEventListener(mine) }
    }

    fun observeThread(partnerUid: String): Flow<List<DirectMessage>> = callbackFlow {
        // This uses the same two-query setup as observeInbox but with a 150-entry limit, and
        // partnerUid is handed to ThreadListener along with the user's own uid.
        val me = auth.currentUser?.uid ?: run { close(); return@callbackFlow }
        // Only this user's messages are read: those sent to them (ref) and those they sent
        val ref = db.getReference("messages").limitToLast(150)
            .orderByChild("to").equalTo(me)
        val sent = db.getReference("messages").limitToLast(150)
            .orderByChild("from").equalTo(me)
        val thread = ThreadListener(this, me, partnerUid)
        val listener = thread.joined.part()
        val mine = thread.joined.part()
        ref.addValueEventListener(listener)
        sent.addValueEventListener(mine)
        awaitClose { ref.removeEventListener(listener); sent.removeEventListener(mine) }
    }

    suspend fun sendPm(partnerUid: String, text: String) {
        val u = auth.currentUser ?: return
        // The sender's profile is read before anything is written so that the notification can
        // carry their name.
        val me = db.getReference("users").child(u.uid).get().await()
        val key = db.getReference("messages").push()
        key.setValue(
            mapOf("from" to u.uid, "to" to partnerUid, "text" to text,
                "timestamp" to System.currentTimeMillis())
        ).await()
        // The message write is awaited, but this notification push is not.
        db.getReference("notifications").child(partnerUid).push().setValue(
            mapOf("msg" to "New PM from ${me.child("name").getValue(String::class.java) ?: "Someone"}",
                "time" to System.currentTimeMillis(), "type" to "pm", "from" to u.uid)
        )
    }

    /** Returns an error message, or null when the cashout request was filed. */
    suspend fun submitCashout(method: String, account: String, accountName: String, pesos: Double): String? {
        val u = auth.currentUser ?: return "Not signed in"
        // The checks run in order and the first failure is returned. For example, a six-character
        // account number is rejected before the amount is looked at.
        if (account.length < 7) return "Enter a valid account number"
        if (accountName.length < 2) return "Enter the account name"
        if (pesos < 20) return "Minimum cashout is ₱20"
        // One peso is 100,000 coins here. ₱25.50 gives Math.round(2,550,000.0) = 2,550,000 coins,
        // and the ₱20 minimum is 2,000,000 coins.
        val coins = Math.round(pesos * 100_000.0)
        val balSnap = db.getReference("users").child(u.uid).child("points").get().await()
        // A missing points value counts as zero, so the balance check below then rejects any
        // cashout.
        val balance = balSnap.getValue(Long::class.java) ?: 0L
        if (coins > balance) return "Insufficient balance"
        val me = db.getReference("users").child(u.uid).get().await()
        // Points are overwritten with balance − coins. For example, 3,000,000 − 2,550,000 leaves
        // 450,000. The pending redemption is written after that.
        db.getReference("users").child(u.uid).child("points").setValue(balance - coins).await()
        // amount holds pesos, while coins and cost both hold the coin count. Any method other than
        // "maya" is labelled GCash.
        db.getReference("redemptions").push().setValue(
            mapOf("uid" to u.uid, "name" to (me.child("name").getValue(String::class.java) ?: ""),
                "method" to method, "accountNumber" to account, "accountName" to accountName,
                "amount" to pesos, "coins" to coins, "cost" to coins,
                "item" to "Cash Out via ${if (method == "maya") "Maya" else "GCash"}",
                "status" to "pending", "timestamp" to System.currentTimeMillis())
        ).await()
        db.getReference("rbCoinHistory").child(u.uid).push().setValue(
            mapOf("type" to "spend", "amount" to coins, "label" to "Cash out ₱${"%.2f".format(pesos)}",
                "source" to "cashout", "timestamp" to System.currentTimeMillis())
        )
        // null is the only success result. Every other return is an error text for the caller to
        // show.
        return null
    }

    // ---------- NOTIFICATIONS / SUPPORT / SKINS ----------
    fun observeNotifications(): Flow<List<AppNotif>> = callbackFlow {
        val me = auth.currentUser?.uid ?: run { close(); return@callbackFlow }
        // Only the current user's node is read, limited to the newest 40 keys.
        val ref = db.getReference("notifications").child(me).limitToLast(40)
        val listener = NotificationsListener(this)
        ref.addValueEventListener(listener)
        awaitClose { ref.removeEventListener(listener) }
    }

    suspend fun sendSupport(subject: String, message: String): String {
        val u = auth.currentUser ?: return "Not signed in"
        // Success also returns text, so callers can tell the outcomes apart only by the message. A
        // 9-character message such as "Too short" is rejected.
        if (subject.isBlank() || message.length < 10) return "Please fill in all fields with more detail."
        val me = db.getReference("users").child(u.uid).get().await()
        // The name defaults to "Player" and the photo to an empty string. Every new entry starts
        // with status "open".
        db.getReference("supportMessages").push().setValue(
            mapOf("uid" to u.uid, "userName" to (me.child("name").getValue(String::class.java) ?: "Player"),
                "userPhoto" to (me.child("photo").getValue(String::class.java) ?: ""),
                "subject" to subject, "message" to message,
                "timestamp" to System.currentTimeMillis(), "status" to "open")
        ).await()
        return "Message sent! We'll respond soon."
    }

    suspend fun loadTickets(): List<SupportTicket> {
        val u = auth.currentUser ?: return emptyList()
        val snap = db.getReference("supportMessages").orderByChild("uid").equalTo(u.uid).get().await()
        return snap.children.map { c ->
            val m = c.value as? Map<*, *>
            // Missing fields get defaults: empty key, subject and message, status "open" and
            // timestamp 0. A timestamp that is not a Number also becomes 0.
            SupportTicket(c.key ?: "", m?.get("subject")?.toString() ?: "",
                m?.get("message")?.toString() ?: "", m?.get("status")?.toString() ?: "open",
                (m?.get("timestamp") as? Number)?.toLong() ?: 0L)
        }.sortedWith(TicketsByTimeDescending())
    }

    suspend fun buyOrEquipSkin(skinId: String, cost: Long): String {
        val u = auth.currentUser ?: return "Not signed in"
        val me = db.getReference("users").child(u.uid).get().await()
        // mapNotNull drops entries that are not strings.
        val owned = me.child("ownedSkins").children.mapNotNull { it.getValue(String::class.java) }.toMutableList()
        // An empty list counts as owning "default". Equipping "default" is then free, and a first
        // purchase stores ["default", skinId].
        if (owned.isEmpty()) owned.add("default")
        // A skin that is already owned is equipped with no cost and no balance check.
        if (skinId in owned) {
            db.getReference("users").child(u.uid).child("equippedSkin").setValue(skinId).await()
            return "Skin equipped"
        }
        val bal = me.child("points").getValue(Long::class.java) ?: 0L
        // With a balance of 500, a cost of 300 writes points 200. A cost of 600 returns
        // "Insufficient balance" and writes nothing.
        if (bal < cost) return "Insufficient balance"
        owned.add(skinId)
        // updateChildren writes points, the full owned list and the equipped skin in one request.
        db.getReference("users").child(u.uid).updateChildren(
            mapOf("points" to bal - cost, "ownedSkins" to owned, "equippedSkin" to skinId)
        ).await()
        // This history record is not awaited, so the function can report the purchase before the
        // record is stored.
        db.getReference("rbCoinHistory").child(u.uid).push().setValue(
            mapOf("type" to "spend", "amount" to cost, "label" to "Bought $skinId skin",
                "source" to "skins", "timestamp" to System.currentTimeMillis())
        )
        return "Skin purchased!"
    }

    suspend fun deleteNotification(key: String) {
        val me = auth.currentUser?.uid ?: return
        db.getReference("notifications").child(me).child(key).removeValue().await()
    }

    suspend fun markNotifsRead() {
        val me = auth.currentUser?.uid ?: return
        // Only the newest 40 entries are examined, the same window observeNotifications shows.
        db.getReference("notifications").child(me).limitToLast(40).get().await().children.forEach { c ->
            if (c.child("read").getValue(Boolean::class.java) != true) {
                // Entries already marked true are skipped. These writes are not awaited, so the
                // function can return before the flags are saved.
                c.ref.child("read").setValue(true)
            }
        }
    }
}
