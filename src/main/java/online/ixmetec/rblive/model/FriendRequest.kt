/*
 * Holds the uid, name and photo of a friend request; every field defaults to an empty string.
 */
package online.ixmetec.rblive.model

data class FriendRequest(
    val uid: String = "",
    val name: String = "",
    val photo: String = "",
)
