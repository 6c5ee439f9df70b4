/*
 * Holds a winner's name, photo, prize and win time, each defaulting to empty or zero.
 */
package online.ixmetec.rblive.model

data class LastWinner(
    val name: String = "",
    val photo: String = "",
    val prize: Long = 0L,
    val wonAt: Long = 0L,
)
