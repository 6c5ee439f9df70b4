/*
 * Immutable message from one id to another, where every field defaults and so allows construction
 * without arguments.
 */
package online.ixmetec.rblive.model

data class DirectMessage(
    val key: String = "",
    val from: String = "",
    val to: String = "",
    val text: String = "",
    val timestamp: Long = 0L
)
