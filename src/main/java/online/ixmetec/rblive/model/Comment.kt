/*
 * Immutable comment that carries its author's name and photo, and every field has a default.
 */
package online.ixmetec.rblive.model

data class Comment(
    val key: String = "",
    val uid: String = "",
    val text: String = "",
    val time: Long = 0L,
    val authorName: String = "",
    val authorPhoto: String = ""
)
