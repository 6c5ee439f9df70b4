/*
 * Immutable holder pairing a key with title, status and prize text.
 */
package online.ixmetec.rblive.model

data class TournamentRow(val key: String, val title: String, val status: String, val prize: String)
