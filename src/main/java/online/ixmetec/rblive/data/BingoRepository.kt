/*
 * Connects the bingo screens to Firebase Realtime Database and Firebase Auth for the signed-in
 * user. observeBingo keeps the round in local variables that its listeners update, and each
 * listener callback sends a fresh BingoState. From those callbacks it also creates a card before
 * the first draw and files a win claim through claimWin. The suspend actions each read the nodes
 * they need with get().await(), check them, then write, and they change points through
 * transactions on users/{uid}/points. The companion's pure helpers (card building, prize maths,
 * snapshot parsing) are shared by the flows and the one-shot calls.
 */
package online.ixmetec.rblive.data

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Query
import com.google.firebase.database.ServerValue
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import kotlin.coroutines.resume
import kotlin.random.Random
import online.ixmetec.rblive.model.BingoState
import online.ixmetec.rblive.model.ExtraCardState
import online.ixmetec.rblive.model.LastWinner
import online.ixmetec.rblive.model.RankRow
import online.ixmetec.rblive.model.TournamentRow
import online.ixmetec.rblive.model.UserProfile

/**
 * Single source of truth for live bingo: presence, realtime listeners,
 * card generation, extra-card purchase, sponsoring, leaderboards and win claiming.
 *
 * Node layout:
 *   users/{uid}            — profile, currentCard, extraCards, hasWonCurrent, ...
 *   gameState/status, currentPattern, lastCalled, latestWinner, gameStartTime, jackpot
 *   gameState/sponsor, gameState/puro, gameState/lastGameWinner, gameState/winners
 *   drawnNumbers/{i}       — called numbers
 *   onlineCounter/{uid}, status/{uid} — presence
 *   rbCoinHistory/{uid}    — point ledger
 *   tournaments            — tournament list
 */
class BingoRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val db: FirebaseDatabase = FirebaseDatabase.getInstance(),
) {
    // ---- Live state ---------------------------------------------------------

    fun startPresence(uid: String) {
        // The onDisconnect removal is registered before the value is written, so the server
        // deletes this entry when the client drops. The online count in observeBingo is the number
        // of children under onlineCounter.
        val counter = db.getReference("onlineCounter").child(uid)
        counter.onDisconnect().removeValue()
        counter.setValue(true)
        val status = db.getReference("status").child(uid)
        // If the connection is lost, the server writes an offline state and its own timestamp. The
        // online-names listener reads both state and last_seen.
        status.onDisconnect().setValue(mapOf("state" to "offline", "last_seen" to ServerValue.TIMESTAMP))
        status.setValue(mapOf("state" to "online", "last_seen" to ServerValue.TIMESTAMP))
    }

    /** Mark presence as online and publish current profile for Online Users list. */
    fun updatePresenceProfile(uid: String, name: String, photo: String, points: Long) {
        // updateChildren merges into the node, so the last_seen written by startPresence is kept
        // while name, photo and points are added for the online list.
        db.getReference("status").child(uid).updateChildren(
            mapOf("name" to name, "photo" to photo, "points" to points, "state" to "online"),
        )
    }

    /**
     * The uid is read once, when collection starts. With nobody signed in, the flow emits a single
     * null and then stays open until the collector cancels.
     */
    fun observeUser(): Flow<UserProfile?> = callbackFlow {
        val uid = auth.currentUser?.uid
        if (uid == null) {
            trySend(null)
            awaitClose {}
            return@callbackFlow
        }
        val ref = db.getReference("users").child(uid)
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing users node becomes null; anything else is mapped through parseUser.
                trySend(if (snapshot.exists()) parseUser(uid, snapshot) else null)
            }

            // A cancelled listener is only logged and the flow stays open, so collectors just stop
            // getting updates.
            override fun onCancelled(error: DatabaseError) {
                Log.w(TAG, "observeUser cancelled: ${error.message}")
            }
        }
        ref.addValueEventListener(listener)
        // Cancelling the collector detaches the listener.
        awaitClose { ref.removeEventListener(listener) }
    }

    /**
     * The listener blocks below mutate the local vars, and each block calls emitState to send a
     * full BingoState. Several blocks also call maybeGenerate or maybeClaim, which launch child
     * coroutines of this flow's scope, so those coroutines are cancelled when collection stops.
     */
    fun observeBingo(): Flow<BingoState> = callbackFlow {
        val uid = auth.currentUser?.uid
        // These defaults are what the initial emitState sends, and each stays in place until its
        // own path first reports a value.
        var status = "waiting"
        var pattern = "Normal Bingo"
        var lastCalled = "--"
        var drawn: List<Int> = emptyList()
        var winnerName: String? = null
        var winnerUid: String? = null
        var onlineCount = 0
        var card: List<String> = emptyList()
        var hasWonCurrent = false
        var skipRound = false
        var cardTimestamp = 0L
        var gameStartTime = 0L
        var jackpotActive = false
        var jackpotPesos = 0L
        var sponsorPoints = 0L
        var sponsorName: String? = null
        var sponsorUid: String? = null
        var extraRaw: List<List<String>> = emptyList()
        var lastWinner: LastWinner? = null
        var onlineNames: List<String> = emptyList()
        var puroNames: List<String> = emptyList()
        // wrotePuro remembers what was last written to gameState/puro, so the node is written only
        // when the puro state flips and not on every emission.
        var wrotePuro = false
        // These flags stop a second card generation or claim from being launched while one is
        // still running. Each is reset in a finally block, whatever the outcome.
        var generating = false
        var claiming = false
        // These start from the auth profile and are replaced by the database name and photo once
        // users/{uid} arrives. They are used for puro entries and win records.
        var myName = auth.currentUser?.displayName ?: "Player"
        var myPhoto = auth.currentUser?.photoUrl?.toString().orEmpty()

        // Marks are worked out again on every call from the current card and the drawn numbers, so
        // nothing cached can go stale.
        fun marked(): Set<Int> = BingoRules.markedCells(card, drawn.toSet())

        // Each extra card gets the same marking, winning-line and puro evaluation as the main
        // card, using the current pattern.
        fun extras(): List<ExtraCardState> = extraRaw.map { nums ->
            val marks = BingoRules.markedCells(nums, drawn.toSet())
            val line = BingoRules.winningLine(pattern, marks)?.toSet().orEmpty()
            ExtraCardState(
                numbers = nums,
                marked = marks,
                winningLine = line,
                puroIndex = if (line.isEmpty() && drawn.isNotEmpty() && !hasWonCurrent) {
                    BingoRules.puroIndex(pattern, marks)
                } else {
                    null
                },
            )
        }

        fun emitState() {
            val marks = marked()
            val line = BingoRules.winningLine(pattern, marks)?.toSet().orEmpty()
            val puro = if (line.isEmpty() && drawn.isNotEmpty() && !hasWonCurrent) {
                BingoRules.puroIndex(pattern, marks)
            } else {
                null
            }
            val extra = extras()
            // A user counts as late once drawing has started if the card has fewer than 25 cells,
            // or if the card was stamped more than 120,000 ms after the game started. Example:
            // start 1,000,000 and card 1,130,000 gives 130,000 past the start, so the user is
            // late. A gameStartTime of 0 turns off the timing test.
            val late = drawn.isNotEmpty() &&
                (card.size < 25 || (gameStartTime > 0 && cardTimestamp > gameStartTime + LATE_CUTOFF_MS))
            trySend(
                BingoState(
                    status = status,
                    pattern = pattern,
                    lastCalled = lastCalled,
                    drawn = drawn,
                    card = card,
                    marked = marks,
                    winnerName = winnerName,
                    winnerUid = winnerUid,
                    onlineCount = onlineCount,
                    winningLine = line,
                    puroIndex = puro,
                    youWon = winnerUid != null && winnerUid == uid,
                    hasWonCurrent = hasWonCurrent,
                    skipRound = skipRound,
                    lateJoin = late,
                    jackpotActive = jackpotActive,
                    jackpotPoints = if (jackpotActive) POINTS_PER_PESO * jackpotPesos else 0L,
                    extraCards = extra,
                    lastWinner = lastWinner,
                    onlineNames = onlineNames,
                    puroNames = puroNames,
                    sponsorName = sponsorName,
                    sponsorAmount = sponsorPoints,
                    sponsorUid = sponsorUid,
                ),
            )
            // Puro counts if the main card or any extra card has a puro index.
            val hasPuro = puro != null || extra.any { it.puroIndex != null }
            // The write happens only when the puro state has changed, drawing is under way and the
            // user has not won. Example: going false to true writes the name and photo; going back
            // to false deletes this user's entry.
            if (uid != null && hasPuro != wrotePuro && drawn.isNotEmpty() && !hasWonCurrent) {
                wrotePuro = hasPuro
                val puroRef = db.getReference("gameState/puro").child(uid)
                if (hasPuro) {
                    puroRef.setValue(mapOf("name" to myName, "photo" to myPhoto))
                } else {
                    puroRef.removeValue()
                }
            }
        }

        // A card is generated only while none is complete and no number has been drawn.
        // generateNewCard checks drawnNumbers on the server again, and the new card comes back
        // through the users listener, which then sees 25 cells.
        fun maybeGenerate() {
            if (generating || uid == null) return
            if (card.size >= 25) return
            if (drawn.isNotEmpty()) return
            generating = true
            launch {
                try {
                    generateNewCard()
                } catch (e: Exception) {
                    Log.e(TAG, "generateNewCard failed", e)
                } finally {
                    generating = false
                }
            }
        }

        // Each guard is a claim rule: no claim already running, not won or skipping, drawing
        // started with a full card, no winner published yet, and a card that was not stamped late
        // (the same cutoff as lateJoin).
        fun maybeClaim() {
            if (claiming || uid == null) return
            if (hasWonCurrent || skipRound) return
            if (drawn.isEmpty() || card.size < 25) return
            if (!winnerUid.isNullOrBlank()) return
            if (gameStartTime > 0 && cardTimestamp > gameStartTime + LATE_CUTOFF_MS) return
            // The prize uses the jackpot and sponsor values held at the moment of the claim, not
            // at the moment of payout.
            val prize = winPrize(jackpotActive, jackpotPesos, sponsorPoints)
            val mainLine = BingoRules.winningLine(pattern, marked())
            val extraHit = extras().indexOfFirst { it.winningLine.isNotEmpty() }
            // The main card wins over extras; otherwise the first extra card with a winning line
            // is used. With no line anywhere, the function returns without claiming.
            val line = when {
                mainLine != null -> mainLine
                extraHit >= 0 -> extras()[extraHit].winningLine.toList()
                else -> null
            } ?: return
            // The number in "extra-N" is the position in the parsed extraRaw list, which
            // parseExtraCards has already sorted and filtered.
            val winCard = if (mainLine != null) "main" else "extra-$extraHit"
            claiming = true
            launch {
                try {
                    claimWin(uid, myName, myPhoto, prize, line, winCard)
                } catch (e: Exception) {
                    Log.e(TAG, "claimWin failed", e)
                } finally {
                    claiming = false
                }
            }
        }

        // Every registered pair is kept so that awaitClose can detach each listener.
        val listeners = mutableListOf<Pair<Query, ValueEventListener>>()
        // Each listener gets the current value once at registration and then again on every
        // change, and it passes the snapshot to block.
        fun listen(path: String, block: (DataSnapshot) -> Unit) {
            val ref = db.getReference(path)
            val l = object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) = block(snapshot)
                override fun onCancelled(error: DatabaseError) {
                    Log.w(TAG, "listen $path cancelled: ${error.message}")
                }
            }
            ref.addValueEventListener(l)
            listeners.add(ref to l)
        }

        if (uid != null) {
            // This listener is registered only when someone is signed in. If the node is missing,
            // the profile fields keep their previous values but a state is still emitted.
            listen("users/$uid") { snap ->
                if (snap.exists()) {
                    val user = parseUser(uid, snap)
                    card = user.currentCard
                    hasWonCurrent = user.hasWonCurrent
                    skipRound = user.skipCurrentRound
                    cardTimestamp = user.cardTimestamp
                    myName = user.name
                    myPhoto = user.photo
                    extraRaw = user.extraCards
                }
                // The state is emitted first so the UI shows the new profile, then generation and
                // claiming are checked against that same profile.
                emitState()
                maybeGenerate()
                maybeClaim()
            }
        }
        listen("gameState/status") {
            // A missing status falls back to "waiting".
            status = it.getValue(String::class.java) ?: "waiting"
            emitState()
            maybeClaim()
        }
        listen("gameState/currentPattern") {
            pattern = it.getValue(String::class.java) ?: "Normal Bingo"
            emitState()
            maybeClaim()
        }
        listen("gameState/lastCalled") {
            // The value is read as Any and turned into a string, so both numeric and text values
            // display; a missing value shows as "--".
            lastCalled = it.getValue(Any::class.java)?.toString() ?: "--"
            emitState()
        }
        listen("drawnNumbers") {
            // A change in drawn numbers can make a claim possible. maybeGenerate acts only while
            // the list is still empty, for example after a reset.
            drawn = parseDrawn(it)
            emitState()
            maybeGenerate()
            maybeClaim()
        }
        // winnerUid drives youWon, and any non-blank value blocks further claims from this client.
        listen("gameState/latestWinner") {
            winnerName = it.child("name").getValue(String::class.java)
            winnerUid = it.child("uid").getValue(String::class.java)
            emitState()
        }
        listen("onlineCounter") { onlineCount = it.childrenCount.toInt(); emitState() }
        listen("gameState/gameStartTime") {
            // A Long or a numeric string is accepted; anything else gives 0, which turns off the
            // late-card cutoff.
            gameStartTime = it.getValue(Long::class.java)
                ?: it.getValue(Any::class.java)?.toString()?.toLongOrNull()
                ?: 0L
            emitState()
        }
        listen("gameState/jackpot") {
            // The jackpot counts as active only when the flag is a literal true. The amount is in
            // pesos and is turned into points at POINTS_PER_PESO.
            jackpotActive = it.child("active").getValue(Boolean::class.java) == true
            jackpotPesos = it.child("amount").getValue(Long::class.java)
                ?: it.child("amount").getValue(Any::class.java)?.toString()?.toLongOrNull()
                ?: 0L
            emitState()
        }
        // The sponsor amount is added to winPrize; the name and uid are passed through for
        // display.
        listen("gameState/sponsor") {
            sponsorPoints = it.child("amount").getValue(Long::class.java)
                ?: it.child("amount").getValue(Any::class.java)?.toString()?.toLongOrNull()
                ?: 0L
            sponsorName = it.child("name").getValue(String::class.java)
            sponsorUid = it.child("uid").getValue(String::class.java)
            emitState()
        }
        listen("gameState/lastGameWinner") {
            // A missing node clears the previous game's winner.
            lastWinner = if (!it.exists()) null else LastWinner(
                name = it.child("name").getValue(String::class.java).orEmpty(),
                photo = it.child("photo").getValue(String::class.java).orEmpty(),
                prize = it.child("prize").getValue(Long::class.java)
                    ?: it.child("prize").getValue(Any::class.java)?.toString()?.toLongOrNull() ?: 0L,
                wonAt = it.child("wonAt").getValue(Long::class.java)
                    ?: it.child("wonAt").getValue(Any::class.java)?.toString()?.toLongOrNull() ?: 0L,
            )
            emitState()
        }
        listen("gameState/puro") {
            // Every non-blank puro name is listed, including this user's own entry.
            puroNames = it.children.mapNotNull { p -> p.child("name").getValue(String::class.java)?.takeIf { n -> n.isNotBlank() } }
            emitState()
        }
        // Online names leave out the current user and anyone not in the online state. A user also
        // needs a last_seen that is missing, zero or within 300,000 ms of now. Example: now
        // 1,000,000 and last 600,000 differ by 400,000, so that user is dropped. At most 20 names
        // are kept, in snapshot order.
        listen("status") { snap ->
            val now = System.currentTimeMillis()
            onlineNames = snap.children.mapNotNull { c ->
                if (c.key != uid && c.child("state").getValue(String::class.java) == "online") {
                    val last = c.child("last_seen").getValue(Long::class.java)
                        ?: c.child("last_seen").getValue(Any::class.java)?.toString()?.toLongOrNull()
                        ?: 0L
                    if (last <= 0 || now - last <= 5 * 60 * 1000L) {
                        c.child("name").getValue(String::class.java)?.takeIf { n -> n.isNotBlank() }
                    } else {
                        null
                    }
                } else {
                    null
                }
            }.take(20)
            emitState()
        }
        // Emit an initial state even before Firebase responds.
        emitState()

        // Removing every registered listener here ends all database traffic this flow started.
        awaitClose {
            listeners.forEach { (ref, l) -> ref.removeEventListener(l) }
        }
    }

    // ---- Card generation ----------------------------------------------------

    /** Give the signed-in user a fresh card, unless numbers have already been drawn. */
    suspend fun generateNewCard() {
        // Does nothing when signed out or once the server shows any drawn number. The card
        // timestamp comes from the device clock and is later compared with gameStartTime for the
        // late rule; hasWonCurrent is reset for the new card.
        val uid = auth.currentUser?.uid ?: return
        val drawnSnap = db.getReference("drawnNumbers").get().await()
        if (parseDrawn(drawnSnap).isNotEmpty()) return
        val card = buildCard()
        db.getReference("users/$uid").updateChildren(
            mapOf(
                "currentCard" to card,
                "cardTimestamp" to System.currentTimeMillis(),
                "hasWonCurrent" to false,
            ),
        ).await()
    }

    /** Purchase an extra card. */
    suspend fun buyExtraCard(): String {
        // Returns a message for the user in every case. The checks run in order: signed in, card
        // cap, game in progress (buying is allowed once a winner exists), then enough points.
        val uid = auth.currentUser?.uid ?: return "Sign in first."
        val userSnap = db.getReference("users/$uid").get().await()
        val extras = parseExtraCards(userSnap.child("extraCards"))
        if (extras.size >= MAX_EXTRA_CARDS) return "Maximum reached! 5 cards lang."
        val drawn = parseDrawn(db.getReference("drawnNumbers").get().await())
        val winnerExists = db.getReference("gameState/latestWinner").get().await().exists()
        if (drawn.isNotEmpty() && !winnerExists) return "Cannot buy extra card while a game is in progress!"
        // This balance comes from the snapshot read above; the transaction below works from the
        // value at commit time.
        val pts = userSnap.child("points").getValue(Long::class.java) ?: 0L
        if (pts < EXTRA_CARD_COST) return "Hindi kasya. Extra card is 1,250 pts."
        val newCard = buildCard()
        // Deduct points and store the card, then log an extra-card ledger entry.
        db.getReference("users/$uid/points").runTransaction(object : Transaction.Handler {
            // The cost is subtracted from whatever value the server holds when it commits, so
            // concurrent point changes are not overwritten.
            override fun doTransaction(currentData: MutableData): Transaction.Result {
                val current = currentData.getValue(Long::class.java) ?: 0L
                currentData.value = current - EXTRA_CARD_COST
                return Transaction.success(currentData)
            }

            override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {}
        })
        // The new card is stored under a key equal to the current number of parsed extras.
        db.getReference("users/$uid/extraCards").child(extras.size.toString())
            .setValue(newCard)
            .await()
        db.getReference("rbCoinHistory/$uid").push().setValue(
            mapOf(
                "type" to "spend",
                "amount" to EXTRA_CARD_COST,
                "label" to "Bought Extra Card",
                "source" to "extra_card",
                "timestamp" to System.currentTimeMillis(),
            ),
        )
        // The main card counts as #1, so with one existing extra the message reads "Extra Card
        // #3".
        return "Extra Card #${extras.size + 2} unlocked!"
    }

    /** Re-roll an existing extra card before the game starts. */
    suspend fun changeExtraCard(index: Int): String {
        // Replaces the card at the given slot with a freshly built one, but only while no number
        // has been drawn.
        val uid = auth.currentUser?.uid ?: return "Sign in first."
        val drawn = parseDrawn(db.getReference("drawnNumbers").get().await())
        if (drawn.isNotEmpty()) return "Cannot change card while a game is in progress!"
        db.getReference("users/$uid/extraCards").child(index.toString())
            .setValue(buildCard())
            .await()
        return "Card updated."
    }

    /**
     * Skip and join both become blocked once drawing begins. The stored flag is read by
     * observeBingo to hold back claims.
     */
    suspend fun setSkip(skip: Boolean): String {
        val uid = auth.currentUser?.uid ?: return "Sign in first."
        val drawn = parseDrawn(db.getReference("drawnNumbers").get().await())
        if (skip && drawn.isNotEmpty()) return "Cannot skip — a game is in progress!"
        if (!skip && drawn.isNotEmpty()) return "Cannot join — a game is in progress!"
        db.getReference("users/$uid")
            .updateChildren(mapOf("skipCurrentRound" to skip))
            .await()
        return if (skip) "You skipped this round." else "You will join this round."
    }

    /** Sets or raises the sponsor of the current round, deducting only the
     *  increase over the previous amount from the user's points. */
    suspend fun submitSponsor(amount: Long): String {
        // Sponsoring needs at least 100,000 points and a status other than "playing". Only the
        // first sponsor of the round, or that same user raising the amount, gets through.
        val uid = auth.currentUser?.uid ?: return "Sign in first."
        if (amount < 100_000L) return "Minimum sponsor is 100,000 pts."
        val statusSnap = db.getReference("gameState/status").get().await()
        if (statusSnap.getValue(String::class.java) == "playing") {
            return "Hindi pwede mag-sponsor habang may laro."
        }
        val existing = db.getReference("gameState/sponsor").get().await()
        val existingUid = existing.child("uid").getValue(String::class.java)
        val prev = existing.child("amount").getValue(Long::class.java) ?: 0L
        if (existing.exists() && existingUid != uid) return "Someone already sponsored this round!"
        // Only the increase is charged. Example: a previous 100,000 raised to 150,000 deducts
        // 50,000; the same amount again deducts nothing and just rewrites the sponsor entry.
        val additional = amount - prev
        if (additional < 0) return "You can only raise your sponsor."
        val user = db.getReference("users/$uid").get().await()
        val pts = user.child("points").getValue(Long::class.java) ?: 0L
        if (additional > 0 && pts < additional) return "Insufficient balance."
        val name = user.child("name").getValue(String::class.java) ?: "Player"
        val photo = user.child("photo").getValue(String::class.java).orEmpty()
        if (additional > 0) {
            db.getReference("users/$uid/points")
                .runTransaction(object : Transaction.Handler {
                    override fun doTransaction(currentData: MutableData): Transaction.Result {
                        val current = currentData.getValue(Long::class.java) ?: 0L
                        currentData.value = current - additional
                        return Transaction.success(currentData)
                    }

                    override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {}
                })
        }
        db.getReference("gameState/sponsor")
            .setValue(
                mapOf(
                    "uid" to uid,
                    "name" to name,
                    "photo" to photo,
                    "amount" to amount,
                ),
            )
            .await()
        // %,d groups thousands with the default locale's separator.
        return "Thanks for sponsoring ${"%,d".format(amount)} pts!"
    }

    /**
     * The server sorts by the field and returns the 50 highest entries. The client then drops
     * scores of zero or less, accepts numeric strings, and sorts from highest to lowest.
     */
    suspend fun loadLeaderboard(field: String): List<RankRow> {
        val snap = db.getReference("users").orderByChild(field).limitToLast(50).get().await()
        return snap.children.mapNotNull { u ->
            val score = u.child(field).getValue(Long::class.java)
                ?: u.child(field).getValue(Any::class.java)?.toString()?.toLongOrNull()
                ?: 0L
            if (score <= 0) return@mapNotNull null
            RankRow(
                uid = u.key.orEmpty(),
                name = u.child("name").getValue(String::class.java) ?: "Player",
                photo = u.child("photo").getValue(String::class.java).orEmpty(),
                score = score,
            )
        }.sortedByDescending { it.score }.take(50)
    }

    /**
     * The title falls back from title to name to "Tournament". A prize of any type is shown as its
     * string form.
     */
    suspend fun loadTournaments(): List<TournamentRow> {
        val snap = db.getReference("tournaments").get().await()
        if (!snap.exists()) return emptyList()
        return snap.children.map { t ->
            TournamentRow(
                key = t.key.orEmpty(),
                title = t.child("title").getValue(String::class.java)
                    ?: t.child("name").getValue(String::class.java)
                    ?: "Tournament",
                status = t.child("status").getValue(String::class.java) ?: "upcoming",
                prize = t.child("prize").getValue(Any::class.java)?.toString().orEmpty(),
            )
        }
    }

    // ---- Win claiming -------------------------------------------------------

    /** Transactionally claims the round, then records the win, pays out the
     *  prize and logs it in the point ledger. */
    private suspend fun claimWin(uid: String, name: String, photo: String, prize: Long, line: List<Int>, winCard: String = "main"): Boolean {
        // The transaction aborts if latestWinner already holds any value, so only the first commit
        // for the round succeeds. The coroutine suspends until onComplete reports whether this
        // client committed.
        val claimed = suspendCancellableCoroutine<Boolean> { cont ->
            db.getReference("gameState/latestWinner").runTransaction(object : Transaction.Handler {
                override fun doTransaction(currentData: MutableData): Transaction.Result {
                    if (currentData.value != null) return Transaction.abort()
                    currentData.value = mapOf(
                        "name" to name,
                        "uid" to uid,
                        "photo" to photo,
                        "prize" to prize,
                        "winCard" to winCard,
                        "line" to line,
                    )
                    return Transaction.success(currentData)
                }

                override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
                    // isActive keeps a continuation that has been cancelled from being resumed.
                    if (cont.isActive) cont.resume(committed)
                }
            })
        }
        // A lost race returns before any payout or record is written.
        if (!claimed) return false

        // The win is also recorded per user under winners, with the local time of the win.
        db.getReference("gameState/winners/$uid").setValue(
            mapOf(
                "name" to name,
                "uid" to uid,
                "photo" to photo,
                "prize" to prize,
                "winCard" to winCard,
                "wonAt" to System.currentTimeMillis(),
            ),
        ).await()

        // The prize is added inside a transaction so that concurrent changes to the balance are
        // kept.
        db.getReference("users/$uid/points")
            .runTransaction(object : Transaction.Handler {
                override fun doTransaction(currentData: MutableData): Transaction.Result {
                    val current = currentData.getValue(Long::class.java) ?: 0L
                    currentData.value = current + prize
                    return Transaction.success(currentData)
                }

                override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {}
            })
        db.getReference("users/$uid/bingoWins").runTransaction(object : Transaction.Handler {
            override fun doTransaction(currentData: MutableData): Transaction.Result {
                val current = currentData.getValue(Long::class.java) ?: 0L
                currentData.value = current + 1
                return Transaction.success(currentData)
            }

            override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {}
        })
        // Once this flag is set, observeBingo stops claiming and writing puro for the round.
        db.getReference("users/$uid")
            .updateChildren(mapOf("hasWonCurrent" to true))
            .await()

        // Earn entries share the same ledger as the spend entries written by buyExtraCard.
        db.getReference("rbCoinHistory/$uid").push().setValue(
            mapOf(
                "type" to "earn",
                "amount" to prize,
                "label" to "Bingo Win",
                "source" to "bingo_win",
                "timestamp" to System.currentTimeMillis(),
            ),
        ).await()

        Log.i(TAG, "Claimed bingo win prize=$prize")
        return true
    }

    // ---- Pure helpers -------------------------------------------------------

    companion object {
        private const val NORMAL_PRIZE = 5_000L
        private const val POINTS_PER_PESO = 100_000L
        const val MAX_EXTRA_CARDS = 4
        const val EXTRA_CARD_COST = 1_250L
        private const val LATE_CUTOFF_MS = 120_000L
        private const val TAG = "BingoRepository"

        fun winPrize(
            jackpotActive: Boolean,
            jackpotPesos: Long,
            sponsorPoints: Long,
        ): Long {
            // An active jackpot with a positive amount replaces the normal 5,000 base. Example: 2
            // pesos gives 200,000, plus a 100,000 sponsor, for 300,000. A negative sponsor amount
            // is clamped to 0.
            val base = if (jackpotActive && jackpotPesos > 0) POINTS_PER_PESO * jackpotPesos else NORMAL_PRIZE
            return base + sponsorPoints.coerceAtLeast(0)
        }

        /**
         * Each letter covers 15 numbers; anything at or below 15 (including 0 and below) is B, and
         * anything above 60 is O.
         */
        fun letterFor(num: Int): String = when {
            num <= 15 -> "B"; num <= 30 -> "I"; num <= 45 -> "N"; num <= 60 -> "G"; else -> "O"
        }

        /** Generate a 5-column, 5-row card and flatten it row-major. */
        fun buildCard(): List<String> {
            // Each column draws 5 distinct numbers from its own range of 15. A cell's index is
            // row*5+col, so index 12 is the center, whose drawn N value is replaced by FREE.
            val ranges = listOf(1..15, 16..30, 31..45, 46..60, 61..75)
            val columns = ranges.map { range ->
                range.shuffled(Random).take(5)
            }
            val flat = MutableList(25) { "" }
            for (row in 0 until 5) {
                for (col in 0 until 5) {
                    flat[(row * 5) + col] = columns[col][row].toString()
                }
            }
            flat[12] = "FREE"
            return flat
        }

        /** Read a card's cells in slot order. */
        fun parseCard(node: DataSnapshot): List<String> {
            // Children are sorted by their numeric key, with non-numeric keys last. Values are
            // turned into strings, so both numbers and FREE survive.
            if (!node.exists()) return emptyList()
            val flat = node.children
                .toList()
                .sortedBy { it.key?.toIntOrNull() ?: Int.MAX_VALUE }
                .map { it.getValue(Any::class.java)?.toString().orEmpty() }
            return flat.ifEmpty { emptyList() }
        }

        /**
         * Handles lists of skin names and also maps keyed by skin name. A null or blank value
         * falls back to the key, unless the key is numeric. If nothing remains, the result is
         * ["default"].
         */
        fun parseOwnedSkins(node: DataSnapshot): List<String> {
            if (!node.exists()) return listOf("default")
            return node.children
                .mapNotNull { c ->
                    c.getValue(String::class.java)?.takeIf { it.isNotBlank() }
                        ?: c.key?.takeIf { it.toIntOrNull() == null }
                }
                .filter { it.isNotBlank() && it != "ownedSkins" }
                .ifEmpty { listOf("default") }
                .distinct()
        }

        /**
         * Fallbacks: joinedAt, then createdAt, then joinedAt stored as a string, then 0; photo,
         * then photoURL; handle, then username.
         */
        fun parseUser(uid: String, snapshot: DataSnapshot): UserProfile {
            val joinedAt = snapshot.child("joinedAt").getValue(Long::class.java)
                ?: snapshot.child("createdAt").getValue(Long::class.java)
                ?: snapshot.child("joinedAt").getValue(Any::class.java)?.toString()?.toLongOrNull()
                ?: 0L
            return UserProfile(
                uid = uid,
                name = snapshot.child("name").getValue(String::class.java) ?: "Player",
                photo = snapshot.child("photo").getValue(String::class.java)
                    ?: snapshot.child("photoURL").getValue(String::class.java).orEmpty(),
                points = snapshot.child("points").getValue(Long::class.java) ?: 0L,
                verified = snapshot.child("verified").getValue(Boolean::class.java) == true,
                isContentCreator = snapshot.child("isContentCreator").getValue(Boolean::class.java) == true,
                currentCard = parseCard(snapshot.child("currentCard")),
                bingoWins = snapshot.child("bingoWins").getValue(Long::class.java) ?: 0L,
                refCode = snapshot.child("refCode").getValue(String::class.java).orEmpty(),
                hasWonCurrent = snapshot.child("hasWonCurrent").getValue(Boolean::class.java) == true,
                cardTimestamp = snapshot.child("cardTimestamp").getValue(Long::class.java)
                    ?: snapshot.child("cardTimestamp").getValue(Any::class.java)?.toString()?.toLongOrNull()
                    ?: 0L,
                skipCurrentRound = snapshot.child("skipCurrentRound").getValue(Boolean::class.java) == true,
                loginStreak = snapshot.child("loginStreak").getValue(Long::class.java) ?: 0L,
                extraCards = parseExtraCards(snapshot.child("extraCards")),
                bio = snapshot.child("bio").getValue(String::class.java).orEmpty(),
                cover = snapshot.child("cover").getValue(String::class.java).orEmpty(),
                handle = snapshot.child("handle").getValue(String::class.java)
                    ?: snapshot.child("username").getValue(String::class.java).orEmpty(),
                joinedAt = joinedAt,
                referralCount = snapshot.child("referralCount").getValue(Long::class.java) ?: 0L,
                referredBy = snapshot.child("referredBy").getValue(String::class.java).orEmpty(),
                verificationStatus = snapshot.child("verificationStatus").getValue(String::class.java).orEmpty(),
                ownedSkins = parseOwnedSkins(snapshot.child("ownedSkins")),
                equippedSkin = snapshot.child("equippedSkin").getValue(String::class.java) ?: "default",
            )
        }

        /**
         * Cards come back in numeric key order, and any with fewer than 25 cells are dropped, so a
         * card's position in the result can differ from its stored key.
         */
        fun parseExtraCards(node: DataSnapshot): List<List<String>> {
            if (!node.exists()) return emptyList()
            return node.children.sortedBy { it.key?.toIntOrNull() ?: Int.MAX_VALUE }.map { parseCard(it) }.filter { it.size >= 25 }
        }

        /** Read the called numbers from child values, falling back to child keys. */
        fun parseDrawn(snap: DataSnapshot): List<Int> {
            if (!snap.exists()) return emptyList()
            val out = mutableListOf<Int>()
            for (child in snap.children) {
                val n = child.getValue(Any::class.java)?.toString()?.toIntOrNull()
                    ?: child.key?.toIntOrNull()
                if (n != null) out.add(n)
            }
            return out.distinct()
        }
    }
}
