/*
 * Robolectric tests that drive FeedRepository, SocialRepository and RbMessagingService against the
 * database tree that Seed exposes. Each test writes raw child maps with set, calls repository
 * methods, and then checks the stored tree with get or the latest emission of a flow through
 * watch. Each test begins from Seed.reset() and a sign-in with 3,000,000 points, plus the users
 * "a" (verified) and "b" that start() writes. Within a test, the order of steps matters because
 * later assertions read what earlier calls stored.
 */
package online.ixmetec.rblive.data

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import online.ixmetec.rblive.Seed
import online.ixmetec.rblive.Seed.ME
import online.ixmetec.rblive.Seed.get
import online.ixmetec.rblive.Seed.set
import online.ixmetec.rblive.Seed.watch
import online.ixmetec.rblive.model.Conversation
import online.ixmetec.rblive.model.FriendRequest
import online.ixmetec.rblive.model.SocialPost
import online.ixmetec.rblive.model.TxItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The database and auth stubs post listener callbacks to a Handler on the main looper, and
 * Robolectric supplies that looper to the test.
 */
@RunWith(RobolectricTestRunner::class)
class SocialDataTest {
    /**
     * JUnit makes a new test instance for every test method, so each test gets fresh repositories.
     */
    private val feed = FeedRepository()
    private val social = SocialRepository()
    /**
     * The content "c$ts" keeps posts apart, and the timestamp decides where each post falls in the
     * newest-first orders checked below.
     */
    private fun post(uid: String, visibility: String, ts: Long) = mapOf("uid" to uid, "content" to "c$ts", "visibility" to visibility, "timestamp" to ts)
    /**
     * A path that is absent or not a map gives an empty map instead of null, so .single() and
     * .size read it directly.
     */
    private fun children(path: String) = (get(path) as? Map<*, *>).orEmpty()

    @Before fun start() {
        Seed.reset()
        // The points balance is what the cashout test deducts from: 20 pesos cost 2,000,000,
        // leaving 1,000,000.
        Seed.signIn(points = 3_000_000)
        set("users/a", mapOf("name" to "Ana", "verified" to true))
        set("users/b", mapOf("name" to "Ben"))
    }

    /**
     * The signed-in user is a friend of "a" only. So post1 (public) and post2 (friends) by "a"
     * stay, and post5 stays as the user's own private post. post3 (someone else's private post),
     * post4 (friends-only post by a non-friend "b") and post6 (public but deleted) are dropped.
     * The kept posts are ordered by timestamp, newest first: 5, 2, 1.
     */
    @Test fun feedKeepsWhatVisibilityAllowsWithAuthorsReactionsCommentsBookmarksAndPolls() {
        set("friends/$ME/a", true)
        val poll = mapOf("question" to "Best?", "options" to listOf("x", "y"), "votes" to mapOf(ME to 1, "a" to 1, "b" to 0, "c" to 7))
        set("socialPosts", mapOf("post1" to post("a", "public", 1), "post2" to post("a", "friends", 2), "post3" to post("b", "private", 3),
            "post4" to post("b", "friends", 4), "post5" to post(ME, "private", 5) + ("poll" to poll), "post6" to post("b", "public", 6) + ("deleted" to true)))
        set("postLikes/post1/$ME", "😂")
        set("postComments/post1", mapOf("c1" to mapOf("uid" to "b", "text" to "x"), "c2" to mapOf("uid" to "a", "text" to "y")))
        set("bookmarks/$ME/post2", true)
        val posts = watch(feed.observeFeed())()
        assertEquals(listOf("post5", "post2", "post1"), posts.map { it.key })
        val post1 = posts[2]
        // The author name and verified flag come from users/a, the reaction from
        // postLikes/post1/ME, the count of 2 from postComments/post1, and isFriend from
        // friends/ME/a.
        assertEquals(listOf("Ana", true, "😂", 2, true), listOf(post1.authorName, post1.authorVerified, post1.myReaction, post1.commentCount, post1.isFriend))
        // Only post2 is under bookmarks/ME, so post2 is true and post1 is false.
        assertEquals(listOf(true, false), posts.drop(1).map { it.bookmarked })
        // The votes map each voter to an option index: "b" picks 0, and ME and "a" pick 1, giving
        // [1, 2]. The vote of 7 by "c" lies outside the two options, so counts() leaves it out,
        // yet total() is expected to be 4, the number of vote entries.
        assertEquals(listOf(1, 2), posts[0].poll!!.counts())
        assertEquals(4, posts[0].poll!!.total())
    }

    @Test fun postingLikingAndReacting() = runBlocking<Unit> {
        // Per the assertion below, the hashtag "#Bingo" is expected to be stored as "bingo",
        // lowercased and without the '#'.
        feed.createPost("Hello #Bingo", "😊", null, null, "friends", "Best?", listOf("A", "B"))
        val (key, stored) = children("socialPosts").entries.single()
        stored as Map<*, *>
        assertEquals(listOf("friends", "😊", listOf("bingo"), "Best?", listOf("A", "B")),
            listOf(stored["visibility"], stored["mood"], stored["hashtags"], (stored["poll"] as Map<*, *>)["question"], (stored["poll"] as Map<*, *>)["options"]))
        val post = SocialPost(key = key as String)
        feed.toggleLike(post)
        // The database stub reads whole numbers back as Long, hence 1L. The first like stores the
        // default "❤️" reaction.
        assertEquals(listOf(1L, "❤️"), listOf(get("socialPosts/$key/likes"), get("postLikes/$key/$ME")))
        // The same toggle now removes the like, and the counter goes back to 0.
        feed.toggleLike(post.copy(likes = 1))
        assertEquals(listOf(0L, null), listOf(get("socialPosts/$key/likes"), get("postLikes/$key/$ME")))
        feed.react(post, "😮")
        // Changing from 😮 to 😂 replaces the reaction and leaves the counter at 1.
        feed.react(post.copy(likes = 1), "😂")
        assertEquals(listOf(1L, "😂"), listOf(get("socialPosts/$key/likes"), get("postLikes/$key/$ME")))
        // Reacting again with the reaction already stored removes it.
        feed.react(post.copy(likes = 1), "😂")
        assertEquals(listOf(0L, null), listOf(get("socialPosts/$key/likes"), get("postLikes/$key/$ME")))
        set("socialPosts/$key/likes", 5) // liked by others since `post` was read
        // The stored counter is 5 but `post` still says 0. Expecting 6 shows that the like is
        // added to the stored value, not to post.likes.
        feed.toggleLike(post)
        val liked = get("socialPosts/$key/likes")
        feed.react(post, "😮")
        feed.react(post, "😮")
        // The first 😮 switches the ❤️ to 😮 and keeps 6. The second 😮 removes it, so the counter
        // drops back to 5.
        assertEquals(listOf(6L, 5L), listOf(liked, get("socialPosts/$key/likes")))
    }

    @Test fun commentsNotifyThePostAuthorButNotOneself() = runBlocking<Unit> {
        set("socialPosts", mapOf("post1" to post("a", "public", 1), "post2" to post(ME, "public", 2)))
        // post1 belongs to "a", so "a" gets one notification. post2 is the user's own post, so
        // commenting on it must write nothing under notifications/ME.
        social.addComment("post1", "nice")
        social.addComment("post2", "mine")
        assertEquals("Mara commented on your post", (children("notifications/a").values.single() as Map<*, *>)["msg"])
        assertNull(get("notifications/$ME"))
        val comments = watch(social.observeComments("post1"))()
        assertEquals(listOf("Mara" to "nice"), comments.map { it.authorName to it.text })
    }

    /**
     * s1 is 25 hours old and is dropped by the one-day limit. s2 lists ME in seenBy, so it is
     * seen. s3 is seen only by "a", so it is not seen by ME. s2 (1 s old) comes before s3 (2 s
     * old).
     */
    @Test fun storiesOlderThanADayAreDroppedAndSeenIsMine() = runBlocking<Unit> {
        val now = System.currentTimeMillis()
        set("stories", mapOf("s1" to mapOf("uid" to "a", "timestamp" to now - 25 * 3_600_000L),
            "s2" to mapOf("uid" to "a", "text" to "new", "timestamp" to now - 1000, "seenBy" to mapOf(ME to true)),
            "s3" to mapOf("uid" to "b", "timestamp" to now - 2000, "seenBy" to mapOf("a" to true))))
        // stories is called again after each write, so the assertions expect it to reflect the
        // latest writes.
        val stories = watch(social.observeStories())
        assertEquals(listOf(Triple("s2", "Ana", true), Triple("s3", "Ben", false)), stories().map { Triple(it.key, it.authorName, it.seen) })
        social.markStorySeen("s3")
        social.publishTextStory("hey")
        // After markStorySeen("s3"), every story by another user is seen. The user's own new story
        // is checked on the next line.
        assertEquals(listOf(true, true), stories().filter { it.key != "s1" && it.uid != ME }.map { it.seen })
        assertEquals("hey", stories().first { it.uid == ME }.text)
    }

    /**
     * Signed in as "a", the request sent to ME is expected to land as friendRequests/ME/a. The
     * request from "b" is written directly once the default user is back.
     */
    @Test fun friendRequestsAreSentAcceptedDeclinedAndCounted() = runBlocking<Unit> {
        Seed.signIn("a", "Ana")
        feed.sendFriendRequest("a")
        feed.sendFriendRequest(ME)
        Seed.signIn()
        set("friendRequests/$ME/b", true)
        val requests = watch(feed.observeFriendRequests())
        val count = watch(feed.observeFriendCount())
        // Both requests come with an empty photo string, and the names are taken from users/a and
        // users/b.
        assertEquals(listOf(FriendRequest("a", "Ana", ""), FriendRequest("b", "Ben", "")), requests())
        feed.acceptFriend("a")
        // Accepting writes the friendship in both directions, removes a's request and brings the
        // friend count to 1.
        assertEquals(listOf(true, true, listOf(FriendRequest("b", "Ben", "")), 1), listOf(get("friends/$ME/a"), get("friends/a/$ME"), requests(), count()))
        feed.declineFriend("b")
        assertEquals(emptyList<FriendRequest>(), requests())
        assertNull(get("friends/$ME/b"))
        Seed.reset()
        // toList() only returns once a flow completes. After Seed.reset, the requests flow is
        // expected to emit one empty list and finish, and the count flow to finish without
        // emitting.
        assertEquals(listOf(emptyList<FriendRequest>(), emptyList<Int>()), listOf(feed.observeFriendRequests().toList(), feed.observeFriendCount().toList()))
    }

    @Test fun notificationsNewestFirstMarkedReadAndDeleted() = runBlocking<Unit> {
        set("notifications/$ME", mapOf("n1" to mapOf("msg" to "old", "time" to 1, "read" to true), "n2" to mapOf("msg" to "new", "time" to 2)))
        val notifs = watch(social.observeNotifications())
        // The list is ordered by "time", newest first. n2 has no "read" field and shows as unread.
        assertEquals(listOf("n2" to false, "n1" to true), notifs().map { it.key to it.read })
        social.markNotifsRead()
        social.deleteNotification("n1")
        assertEquals(listOf("n2" to true), notifs().map { it.key to it.read })
    }

    /**
     * r2 is not "sent" and r3's amount is not a number, so both are dropped. r4 has no name and
     * shows as "Player". r4 (timestamp 9) comes before r1, whose only time is approvedAt 5.
     */
    @Test fun cashoutStripKeepsOnlySentWithAnAmountNewestFirst() {
        set("redemptions", mapOf("r1" to mapOf("status" to "sent", "amount" to 50, "name" to "Ana", "method" to "maya", "approvedAt" to 5),
            "r2" to mapOf("status" to "pending", "amount" to 20), "r3" to mapOf("status" to "sent", "amount" to "x"),
            "r4" to mapOf("status" to "sent", "amount" to 20.5, "timestamp" to 9)))
        assertEquals(listOf("Player" to 20.5, "Ana" to 50.0), watch(feed.observeCashouts())().map { it.name to it.amount })
    }

    @Test fun historyMergesCashoutsAndTheCoinLedgerWithSigns() {
        set("redemptions/r1", mapOf("uid" to ME, "item" to "Cash Out via GCash", "status" to "pending", "amount" to 20, "timestamp" to 100))
        set("rbCoinHistory/$ME", mapOf("h1" to mapOf("type" to "earn", "amount" to 25000, "label" to "<b>Bonus</b>", "timestamp" to 200),
            "h2" to mapOf("type" to "spend", "amount" to 1500, "label" to "Card", "timestamp" to 50)))
        val history = watch(feed.observeHistory())()
        // The merged list is ordered by timestamp (200, 100, 50). The earn entry gets "+" with a
        // thousands separator, the markup in its label is stripped, the spend entry gets "-", and
        // the cashout shows in pesos.
        assertEquals(listOf("Bonus" to "+25,000", "Cash Out via GCash" to "₱20", "Card" to "-1,500"), history.map { it.title to it.amount })
        Seed.reset()
        assertEquals(emptyList<TxItem>(), runBlocking { feed.observeHistory().toList() })
    }

    /**
     * Rex starts at 100 points, so the 25,000 bonus leaves 25,100.
     */
    @Test fun referralRefusalsAndPayOut() = runBlocking<Unit> {
        set("users/r", mapOf("name" to "Rex", "refCode" to "REX1", "points" to 100))
        assertEquals("Please enter a referral code.", feed.claimReferral("  "))
        assertEquals("You cannot use your own code.", feed.claimReferral("ref$ME"))
        assertEquals("Invalid code. Please try again.", feed.claimReferral("NOPE"))
        // The code is trimmed and matched without regard to case, and referredBy stores the code
        // as written in users/r.
        assertEquals("Rex got 25,000 pts bonus!", feed.claimReferral(" rex1 "))
        assertEquals(listOf(25_100L, 1L, "REX1"), listOf(get("users/r/points"), get("users/r/referralCount"), get("users/$ME/referredBy")))
        assertEquals(1, children("notifications/r").size)
        // A second claim is refused once referredBy is set, even with a valid code.
        assertEquals("You have already claimed a referral code.", feed.claimReferral("REX1"))
    }

    /**
     * A fresh user has 0 friends and 0 wins, and both shortfalls are named in the message.
     */
    @Test fun verificationListsWhatIsUnmetThenGoesPending() = runBlocking<Unit> {
        val unmet = feed.requestVerification()
        assertTrue(unmet, unmet.startsWith("Requirements not met:") && "At least 10 friends (you have 0)" in unmet && "At least 3 bingo wins (you have 0)" in unmet)
        set("users/$ME/joinedAt", System.currentTimeMillis() - 30 * 86_400_000L)
        set("users/$ME/bingoWins", 3)
        set("friends/$ME", (1..10).associate { "f$it" to true })
        set("socialPosts", (1..5).associate { "p$it" to post(ME, "public", it.toLong()) })
        assertEquals("Verification request submitted! Please wait for admin approval.", feed.requestVerification())
        assertEquals("pending", get("users/$ME/verificationStatus"))
        assertEquals("Your verification request is pending review.", feed.requestVerification())
    }

    /**
     * The cases test the account number ("123"), the account name ("M"), the ₱20 minimum (19) and
     * the balance. The 20-peso cashout costs 2,000,000, so 31 pesos would cost 3,100,000, more
     * than the 3,000,000 held. A null result means the cashout was accepted.
     */
    @Test fun cashoutRefusalsThenDeductionAndLedger() = runBlocking<Unit> {
        assertEquals("Enter a valid account number", social.submitCashout("gcash", "123", "Mara", 20.0))
        assertEquals("Enter the account name", social.submitCashout("gcash", "09171234567", "M", 20.0))
        assertEquals("Minimum cashout is ₱20", social.submitCashout("gcash", "09171234567", "Mara", 19.0))
        assertEquals("Insufficient balance", social.submitCashout("gcash", "09171234567", "Mara", 31.0))
        assertNull(social.submitCashout("maya", "09171234567", "Mara", 20.0))
        assertEquals(1_000_000L, get("users/$ME/points"))
        val r = children("redemptions").values.single() as Map<*, *>
        // The method "maya" is expected to be capitalised in the item title, and the same
        // 2,000,000 coins appear in the redemption and in the ledger entry.
        assertEquals(listOf("pending", "Cash Out via Maya", 2_000_000L), listOf(r["status"], r["item"], r["coins"]))
        assertEquals(2_000_000L, (children("rbCoinHistory/$ME").values.single() as Map<*, *>)["amount"])
    }

    @Test fun skinsAreBoughtOnceThenEquipped() = runBlocking<Unit> {
        set("users/$ME/points", 30_000)
        // 50,000 is more than the 30,000 held, so nothing is bought.
        assertEquals("Insufficient balance", social.buyOrEquipSkin("neon", 50_000))
        assertEquals("Skin purchased!", social.buyOrEquipSkin("pink", 25_000))
        // 30,000 − 25,000 = 5,000, the new skin joins "default" in ownedSkins, and it is equipped
        // at once.
        assertEquals(listOf(5_000L, listOf("default", "pink"), "pink"), listOf(get("users/$ME/points"), get("users/$ME/ownedSkins"), get("users/$ME/equippedSkin")))
        // "default" is already owned, so it is only equipped and the balance stays 5,000.
        assertEquals("Skin equipped", social.buyOrEquipSkin("default", 0))
        assertEquals(listOf(5_000L, "default"), listOf(get("users/$ME/points"), get("users/$ME/equippedSkin")))
    }

    @Test fun supportTicketsAreCheckedSentAndListedNewestFirst() = runBlocking<Unit> {
        // The too-short message is refused before any ticket exists.
        assertEquals("Please fill in all fields with more detail.", social.sendSupport("Help", "short"))
        set("supportMessages/t0", mapOf("uid" to ME, "subject" to "Old", "timestamp" to 1))
        set("supportMessages/t1", mapOf("uid" to "b", "subject" to "Theirs", "timestamp" to 2))
        assertEquals("Message sent! We'll respond soon.", social.sendSupport("Cards", "My card did not load"))
        // t1 belongs to "b" and is left out. The new ticket is newer than t0 (timestamp 1), so it
        // comes first.
        assertEquals(listOf("Cards", "Old"), social.loadTickets().map { it.subject })
    }

    @Test fun inboxThreadAndPrivateMessages() = runBlocking<Unit> {
        fun msg(from: String, to: String, text: String, ts: Long) = mapOf("from" to from, "to" to to, "text" to text, "timestamp" to ts)
        set("messages", mapOf("m1" to msg("a", ME, "hi", 1), "m2" to msg(ME, "a", "yo", 2), "m3" to msg("a", "b", "other", 3)))
        (100..399).forEach { set("messages/n$it", msg("x", "y", "later, between others", it.toLong())) }
        // m3 (from "a" to "b") does not involve ME. The last message with "a" is m2, "yo" at
        // timestamp 2.
        assertEquals(listOf(Conversation("a", "Ana", "", "yo", 2, true)), watch(social.observeInbox())())
        val thread = watch(social.observeThread("a"))
        social.sendPm("a", "sup")
        // The thread keeps m1 and m2 in timestamp order and then the new PM. The PM also sends one
        // notification to "a".
        assertEquals(listOf("hi", "yo", "sup"), thread().map { it.text })
        assertEquals("New PM from Mara", (children("notifications/a").values.single() as Map<*, *>)["msg"])
    }

    @Test fun beatsAreThePostsWithAVideo() {
        set("socialPosts", mapOf("v1" to mapOf("uid" to "a", "content" to "dance", "video" to "https://v/1.mp4", "timestamp" to 1),
            "v2" to mapOf("uid" to "a", "content" to "text only"), "v3" to mapOf("uid" to "x", "videoUrl" to "https://v/3.mp4")))
        // v2 has no video and is dropped. v3 stores its video under "videoUrl", and its uid "x"
        // has no user record, so it shows as "Player".
        assertEquals(listOf("v3" to "Player", "v1" to "Ana"), watch(social.observeBeats())().map { it.key to it.authorName })
    }

    @Test fun aNewTokenIsStoredOnlyWhenSignedIn() {
        // With the user signed in, the token is written both to the user record and to fcmTokens.
        RbMessagingService().onNewToken("tok1")
        assertEquals(listOf("tok1", "tok1"), listOf(get("users/$ME/fcmToken"), get("fcmTokens/$ME")))
        Seed.reset()
        RbMessagingService().onNewToken("tok2")
        // After Seed.reset, nothing is written under fcmTokens.
        assertNull(get("fcmTokens"))
    }
}
