/*
 * Immutable chat line in which every field defaults, so it can be built without arguments.
 */
package online.ixmetec.rblive.model

data class ChatLine(
    val key: String = "",
    val uid: String = "",
    val name: String = "",
    val msg: String = "",
    val pfp: String = "",
    val time: Long = 0L
)
