/*
 * Holds a user's profile, with a default for every field, and derives an @-prefixed display handle
 * from its handle or uid.
 */
package online.ixmetec.rblive.model

data class UserProfile(
    val uid: String = "",
    val name: String = "",
    val photo: String = "",
    val points: Long = 0,
    val verified: Boolean = false,
    val isContentCreator: Boolean = false,
    val currentCard: List<String> = emptyList(),
    val bingoWins: Long = 0,
    val refCode: String = "",
    val hasWonCurrent: Boolean = false,
    val cardTimestamp: Long = 0L,
    val skipCurrentRound: Boolean = false,
    val loginStreak: Long = 0,
    val extraCards: List<List<String>> = emptyList(),
    val bio: String = "",
    val cover: String = "",
    val handle: String = "",
    val joinedAt: Long = 0L,
    val referralCount: Long = 0,
    val referredBy: String = "",
    val verificationStatus: String = "",
    val ownedSkins: List<String> = listOf("default"),
    val equippedSkin: String = "default"
) {
    // Falls back to the first 8 uid characters, then to a fixed handle
    val displayHandle: String
        get() = if (handle.isNotBlank()) "@${handle.removePrefix("@")}"
                else if (uid.length >= 8) "@${uid.take(8).lowercase()}"
                else "@rblive"
}
