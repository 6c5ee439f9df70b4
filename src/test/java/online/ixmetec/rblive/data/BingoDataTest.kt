/*
 * Tests BingoRepository, BingoRules and PollData directly, without the UI, against the same
 * database the screen tests use. Each test resets and signs in ME with 100 points. Observed state
 * comes from watch, whose getter runs the main looper first. A set followed by state() therefore
 * shows the repository's reaction, including writes its observer makes, such as claiming a win or
 * recording puro. Suspend methods run under runBlocking and return the message the screen would
 * show.
 */
package online.ixmetec.rblive.data

import kotlinx.coroutines.runBlocking
import online.ixmetec.rblive.Seed
import online.ixmetec.rblive.Seed.ME
import online.ixmetec.rblive.Seed.get
import online.ixmetec.rblive.Seed.set
import online.ixmetec.rblive.Seed.watch
import online.ixmetec.rblive.model.PollData
import online.ixmetec.rblive.model.TournamentRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BingoDataTest {
    private val repo = BingoRepository()

    /** Cell i holds i + 1, the centre is FREE: the top row is 1..5. */
    private val card = (1..25).map { if (it == 13) "FREE" else it.toString() }

    @Before fun start() {
        Seed.reset()
        Seed.signIn(points = 100)
    }

    @Test fun marksFollowTheDrawWithPuroAndLateJoin() {
        set("users/$ME/currentCard", card)
        set("users/$ME/cardTimestamp", 1_000)
        set("gameState/gameStartTime", 1_000)
        set("drawnNumbers", listOf(1, 2, 3, 4))
        val state = watch(repo.observeBingo())
        // Drawing 1..4 marks cells 0..3, plus the centre cell 12, which is always marked.
        assertEquals(setOf(0, 1, 2, 3, 12), state().marked)
        assertEquals(4, state().puroIndex)
        // Being one cell (cell 4) from the top row is recorded under gameState/puro with the
        // player's name.
        assertEquals("Mara", get("gameState/puro/$ME/name"))
        assertEquals(false, state().lateJoin)
        set("users/$ME/cardTimestamp", 1_000 + 120_001)
        // A card timestamped at the game start is not a late join, but one 120,001 ms after the
        // start is.
        assertTrue(state().lateJoin)
    }

    @Test fun aCompletedLineClaimsTheRoundOnceWithPrizePointsWinsAndLedger() {
        set("users/$ME/currentCard", card)
        set("gameState/sponsor", mapOf("uid" to "s", "name" to "Sam", "amount" to 100_000))
        val state = watch(repo.observeBingo())
        assertEquals(emptySet<Int>(), state().winningLine)
        set("drawnNumbers", listOf(1, 2, 3, 4, 5))
        assertEquals(setOf(0, 1, 2, 3, 4), state().winningLine)
        // The prize is 105,000: the 5,000 base prize plus the 100,000 sponsorship.
        assertEquals(listOf(ME, 105_000L), listOf(get("gameState/latestWinner/uid"), get("gameState/latestWinner/prize")))
        set("drawnNumbers", listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10))
        // Points are 100 + 105,000 = 105,100. A further draw does not claim the round a second
        // time.
        assertEquals(listOf(105_100L, 1L, true), listOf(get("users/$ME/points"), get("users/$ME/bingoWins"), get("users/$ME/hasWonCurrent")))
        assertEquals("Bingo Win", ((get("rbCoinHistory/$ME") as Map<*, *>).values.single() as Map<*, *>)["label"])
        assertEquals(listOf("Mara", true), listOf(state().winnerName, state().youWon))
    }

    @Test fun anotherPlayersWinIsNotClaimedAgain() {
        set("users/$ME/currentCard", card)
        set("gameState/latestWinner", mapOf("uid" to "a", "name" to "Ana"))
        val state = watch(repo.observeBingo())
        set("drawnNumbers", listOf(1, 2, 3, 4, 5))
        // An existing latestWinner for another uid blocks the claim, so ME's points stay at 100.
        assertEquals(listOf("Ana", false, 100L), listOf(state().winnerName, state().youWon, get("users/$ME/points")))
    }

    @Test fun aNewCardOnlyBeforeTheDraw() = runBlocking<Unit> {
        repo.generateNewCard()
        val fresh = get("users/$ME/currentCard") as List<*>
        assertEquals("FREE", fresh[12])
        // Column c holds numbers from 15c+1 to 15c+15. For example, cell 7 is in column 2, so it
        // holds a number from 31 to 45.
        assertTrue(fresh.withIndex().filter { it.index != 12 }.all { (i, v) -> (v as String).toInt() in (i % 5) * 15 + 1..(i % 5) * 15 + 15 })
        set("drawnNumbers", listOf(5))
        repo.generateNewCard()
        assertEquals(fresh, get("users/$ME/currentCard"))
    }

    @Test fun extraCardsAndSkippingFollowTheirRules() = runBlocking<Unit> {
        set("users/$ME/points", 1_000)
        assertEquals("Hindi kasya. Extra card is 1,250 pts.", repo.buyExtraCard())
        set("users/$ME/points", 3_000)
        assertEquals("Extra Card #2 unlocked!", repo.buyExtraCard())
        val bought = get("users/$ME/extraCards/0") as List<*>
        // 3,000 - 1,250 leaves 1,750, and the bought card has 25 cells.
        assertEquals(listOf(1_750L, 25L), listOf(get("users/$ME/points"), bought.size.toLong()))
        set("drawnNumbers", listOf(1))
        assertEquals("Cannot buy extra card while a game is in progress!", repo.buyExtraCard())
        assertEquals("Cannot change card while a game is in progress!", repo.changeExtraCard(0))
        assertEquals("Cannot skip — a game is in progress!", repo.setSkip(true))
        set("drawnNumbers", null)
        assertEquals("Card updated.", repo.changeExtraCard(0))
        assertNotEquals(bought, get("users/$ME/extraCards/0"))
        assertEquals("You skipped this round.", repo.setSkip(true))
        assertEquals(true, get("users/$ME/skipCurrentRound"))
        assertEquals("You will join this round.", repo.setSkip(false))
        set("users/$ME/extraCards", List(4) { card })
        // Four extra cards plus the current card make five, the maximum.
        assertEquals("Maximum reached! 5 cards lang.", repo.buyExtraCard())
    }

    @Test fun sponsoringChargesOnlyTheRaise() = runBlocking<Unit> {
        set("users/$ME/points", 150_000)
        assertEquals("Minimum sponsor is 100,000 pts.", repo.submitSponsor(50_000))
        assertEquals("Thanks for sponsoring 100,000 pts!", repo.submitSponsor(100_000))
        // Raising from 100,000 to 120,000 charges only the 20,000 difference: 150,000 - 100,000 -
        // 20,000 = 30,000.
        assertEquals("Thanks for sponsoring 120,000 pts!", repo.submitSponsor(120_000))
        assertEquals(listOf(30_000L, 120_000L), listOf(get("users/$ME/points"), get("gameState/sponsor/amount")))
        // A raise to 200,000 would need 80,000 more, and only 30,000 remains.
        assertEquals("Insufficient balance.", repo.submitSponsor(200_000))
        // An amount below the current 120,000 sponsorship is refused, and points and amount stay
        // unchanged.
        assertEquals("You can only raise your sponsor.", repo.submitSponsor(100_000))
        assertEquals(listOf(30_000L, 120_000L), listOf(get("users/$ME/points"), get("gameState/sponsor/amount")))
        set("gameState/sponsor/uid", "a")
        assertEquals("Someone already sponsored this round!", repo.submitSponsor(100_000))
        set("gameState/status", "playing")
        // A playing status refuses sponsoring, even though the sponsor uid has changed.
        assertEquals("Hindi pwede mag-sponsor habang may laro.", repo.submitSponsor(100_000))
    }

    @Test fun leaderboardByFieldAndTournaments() = runBlocking<Unit> {
        set("users/a", mapOf("name" to "Ana", "points" to 500, "bingoWins" to 2))
        set("users/b", mapOf("name" to "Ben", "points" to 900))
        // Users are sorted by the field in descending order, including Mara with her 100 points.
        assertEquals(listOf("Ben", "Ana", "Mara"), repo.loadLeaderboard("points").map { it.name })
        // Only users who have the bingoWins field are listed.
        assertEquals(listOf("Ana" to 2L), repo.loadLeaderboard("bingoWins").map { it.name to it.score })
        assertEquals(emptyList<TournamentRow>(), repo.loadTournaments())
        set("tournaments", mapOf("t1" to mapOf("name" to "Weekly", "prize" to 5000), "t2" to mapOf("title" to "Cup", "status" to "live")))
        // The name comes from name or title, a missing status becomes upcoming, and the prize
        // becomes a string, empty when absent.
        assertEquals(listOf(TournamentRow("t1", "Weekly", "upcoming", "5000"), TournamentRow("t2", "Cup", "live", "")), repo.loadTournaments())
    }

    @Test fun patternsLinesAndPuro() {
        val corners = setOf(0, 4, 20, 24)
        assertEquals(listOf(0, 4, 20, 24), BingoRules.winningLine("Four Corners", corners))
        // Blackout needs every cell, so the corners plus the centre are not enough.
        assertNull(BingoRules.winningLine("Blackout", corners + 12))
        val rowAndColumn = (10..14).toSet() + setOf(2, 7, 17, 22)
        assertNull(BingoRules.winningLine("Double Bingo", (10..14).toSet()))
        // Double Bingo needs a row and a column: row 10..14 and column 2, 7, 12, 17, 22 share cell
        // 12, giving 5 + 5 - 1 = 9 cells.
        assertEquals(9, BingoRules.winningLine("Double Bingo", rowAndColumn)!!.size)
        assertNull(BingoRules.puroIndex("Double Bingo", setOf(0, 1, 2, 3)))
        // With row 10..14 complete and cells 0..3 marked, cell 4 would complete a second line, so
        // it is the puro cell. With no line complete, there is none.
        assertEquals(4, BingoRules.puroIndex("Double Bingo", (10..14).toSet() + setOf(0, 1, 2, 3)))
        // Number 1 marks cell 0, and the centre is always marked. Number 99 is not on the card and
        // is ignored.
        assertEquals(setOf(12, 0), BingoRules.markedCells(card, setOf(1, 99)))
        // The letter changes at 15/16 (B to I) and at 45/46 (N to G), and 75 is O.
        assertEquals(listOf("B", "I", "N", "G", "O"), listOf(15, 16, 45, 46, 75).map { BingoRepository.letterFor(it) })
        // winPrize(false, 3, 0) gives 5,000, (true, 3, 0) gives 300,000, and (true, 0, -1) gives
        // 5,000.
        assertEquals(listOf(5_000L, 300_000L, 5_000L), listOf(BingoRepository.winPrize(false, 3, 0), BingoRepository.winPrize(true, 3, 0), BingoRepository.winPrize(true, 0, -1)))
    }

    @Test fun pollCountsIgnoreOutOfRangeVotesButTotalKeepsThem() {
        val poll = PollData("Q", listOf("a", "b"), mapOf("u1" to 0, "u2" to 1, "u3" to 1, "u4" to 5))
        // Vote index 5 has no option among the two, so counts skip it, while total still counts
        // all four voters.
        assertEquals(listOf(1, 2), poll.counts())
        assertEquals(4, poll.total())
    }
}
