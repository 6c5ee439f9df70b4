/*
 * Drives the bingo tab of the running app through the shared AppTest helpers. Each test seeds the
 * database with Seed.set, acts on the screen, then checks both the rendered text and what was
 * written back. Every test starts from an emptied database with ME signed in as Mara, so it seeds
 * only what it needs. Card cells carry the tags card-0 to card-24 and report themselves as
 * selected once they are marked.
 */
package online.ixmetec.rblive

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithTag
import online.ixmetec.rblive.Seed.ME
import online.ixmetec.rblive.Seed.get
import online.ixmetec.rblive.Seed.set
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class BingoTest : AppTest() {
    /** Cell i holds i + 1, the centre is FREE: the top row is 1..5. */
    private val card = (1..25).map { if (it == 13) "FREE" else it.toString() }

    /**
     * Replaces the whole drawnNumbers list rather than appending to it, so callers pass every
     * number drawn so far. A later draw(1..10) therefore has to repeat 1..5. It then waits for the
     * UI to settle before the next assertion.
     */
    private fun draw(vararg numbers: Int) {
        set("drawnNumbers", numbers.toList())
        compose.waitForIdle()
    }

    @Test fun cardMarksAndBallFollowTheDraw() {
        set("users/$ME/currentCard", card)
        tab("bingo")
        compose.onNodeWithTag("card-0").assertIsNotSelected()
        draw(1, 2)
        set("gameState/lastCalled", 2)
        // Cell 0 holds 1, which was drawn, so it is marked. Cell 2 holds 3, which was not drawn,
        // so it stays unmarked.
        compose.onNodeWithTag("card-0").assertIsSelected()
        compose.onNodeWithTag("card-2").assertIsNotSelected()
        // The last called number is shown with its column letter: 2 falls in 1..15, the B column.
        shows("B 2")
        shows("Drawn (2): 1 2")
    }

    @Test fun aNewCardBeforeTheDrawOnly() {
        tab("bingo")
        val first = get("users/$ME/currentCard") as List<*>
        assertEquals(25, first.size)
        click("New card")
        val second = get("users/$ME/currentCard")
        assertNotEquals(first, second)
        draw(7)
        click("New card")
        // Once any number has been drawn, New card leaves the stored card unchanged.
        assertEquals(second, get("users/$ME/currentCard"))
    }

    @Test fun buyingAndChangingAnExtraCard() {
        set("users/$ME/points", 1_000)
        tab("bingo")
        click("Buy extra card")
        // 1,000 points is short of the 1,250-point price, so the purchase is refused.
        shows("Hindi kasya. Extra card is 1,250 pts.")
        set("users/$ME/points", 3_000)
        click("Buy extra card")
        shows("Extra Card #2 unlocked!")
        click("Change card #2")
        shows("Card updated.")
    }

    @Test fun skipAndJoin() {
        tab("bingo")
        click("Skip round")
        shows("You skipped this round.")
        click("Join round")
        shows("You will join this round.")
    }

    @Test fun sponsoringRefusesTheMinimumThenShowsTheSponsor() {
        set("users/$ME/points", 200_000)
        tab("bingo")
        type("Points", "5000")
        click("Sponsor")
        shows("Minimum sponsor is 100,000 pts.")
        type("Points", "100000")
        click("Sponsor")
        shows("Thanks for sponsoring 100,000 pts!")
        shows("Sponsored by Mara · 100,000 pts")
    }

    @Test fun aCompletedLineClaimsTheWinOnceAndShowsTheWinner() {
        set("users/$ME/currentCard", card)
        tab("bingo")
        draw(1, 2, 3, 4, 5)
        // With the card seeded above, the draw 1..5 completes the top row (cells 0..4).
        shows("BINGO! You won!")
        draw(1, 2, 3, 4, 5, 6, 7, 8, 9, 10)
        // Redrawing with more numbers does not pay out again: the points stay at the 5,000 prize
        // and bingoWins stays at 1.
        assertEquals(listOf(5_000L, 1L), listOf(get("users/$ME/points"), get("users/$ME/bingoWins")))
    }

    @Test fun leaderboardAndTournaments() {
        set("users/a", mapOf("name" to "Ana", "points" to 900, "bingoWins" to 2))
        set("tournaments/t1", mapOf("name" to "Weekly", "prize" to 5000))
        tab("bingo")
        shows("1. Ana · 900")
        click("By wins")
        // Sorting by wins shows the bingoWins value instead of points. A tournament seeded without
        // a status is listed as upcoming.
        shows("1. Ana · 2")
        shows("Weekly · upcoming · 5000")
    }
}
