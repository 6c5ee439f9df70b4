/*
 * Holds one story entry with its author's details and a seen flag; every field has a default, and
 * type starts as "text".
 */
package online.ixmetec.rblive.model

data class StoryItem(
    val key: String = "",
    val uid: String = "",
    val type: String = "text",
    val text: String = "",
    val image: String = "",
    val bg: String = "",
    val timestamp: Long = 0,
    val authorName: String = "",
    val authorPhoto: String = "",
    val seen: Boolean = false,
)
