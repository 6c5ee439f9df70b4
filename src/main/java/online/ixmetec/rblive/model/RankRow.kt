/*
 * Holds one ranking entry: uid, name, photo and a Long score, all required with no defaults.
 */
package online.ixmetec.rblive.model

data class RankRow(val uid: String, val name: String, val photo: String, val score: Long)
