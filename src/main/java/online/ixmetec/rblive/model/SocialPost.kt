/*
 * Holds one feed post together with its author's details and viewer-specific state such as
 * reaction and bookmark; every field has a default, so an instance can be built with no arguments.
 */
package online.ixmetec.rblive.model

data class SocialPost(
    val key: String = "",
    val uid: String = "",
    val content: String = "",
    val image: String? = null,
    val video: String? = null,
    val timestamp: Long = 0L,
    val likes: Long = 0L,
    val visibility: String = "public",
    val mood: String? = null,
    val deleted: Boolean = false,
    val authorName: String = "",
    val authorPhoto: String = "",
    val authorVerified: Boolean = false,
    val isContentCreator: Boolean = false,
    val isFriend: Boolean = false,
    val myReaction: String? = null,
    val commentCount: Int = 0,
    val poll: PollData? = null,
    val bookmarked: Boolean = false,
) {
    val handle: String get() = "@" + authorName.lowercase().replace(Regex("\\s+"), "")
}
