/*
 * Immutable summary of a conversation with one partner, in which every field defaults and fromMe
 * starts false.
 */
package online.ixmetec.rblive.model

data class Conversation(
    val partnerUid: String = "",
    val name: String = "",
    val photo: String = "",
    val preview: String = "",
    val timestamp: Long = 0L,
    val fromMe: Boolean = false
)
