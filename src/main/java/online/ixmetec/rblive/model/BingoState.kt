/*
 * Immutable snapshot of one player's bingo round, combining the game status, drawn numbers, the
 * player's card and marks, winner and jackpot details, extra cards, presence lists and sponsor
 * data.
 */
package online.ixmetec.rblive.model

/**
 * Marked starts containing index 12 rather than empty, and the winner, sponsor, notice and
 * puro-index fields stay null until assigned.
 */
data class BingoState(
    val status: String = "waiting",
    val pattern: String = "Normal Bingo",
    val lastCalled: String = "--",
    val drawn: List<Int> = emptyList(),
    val card: List<String> = emptyList(),
    val marked: Set<Int> = setOf(12),
    val winnerName: String? = null,
    val winnerUid: String? = null,
    val onlineCount: Int = 0,
    val winningLine: Set<Int> = emptySet(),
 val puroIndex: Int? = null,
    val youWon: Boolean = false,
      val hasWonCurrent: Boolean = false,
    val skipRound: Boolean = false,
    val lateJoin: Boolean = false,
val jackpotActive: Boolean = false,
val jackpotPoints: Long = 0L,
val extraCards: List<ExtraCardState> = emptyList(),
val lastWinner: LastWinner? = null,
val onlineNames: List<String> = emptyList(),
val puroNames: List<String> = emptyList(),

val sponsorName: String? = null,
val sponsorAmount: Long = 0,
val sponsorUid: String? = null,
val notice: String? = null

)
