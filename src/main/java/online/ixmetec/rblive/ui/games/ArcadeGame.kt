package online.ixmetec.rblive.ui.games

/** A mini-game entry listed in the arcade. */
data class ArcadeGame(
    val id: String,
    val title: String,
    val blurb: String,
    val emoji: String,
)
