/*
 * Immutable cashout record whose every field has a default, with method defaulting to "gcash".
 */
package online.ixmetec.rblive.model

data class CashoutItem(
    val name: String = "",
    val amount: Double = 0.0,
    val method: String = "gcash",
    val photo: String = "",
    val ts: Long = 0L
)
