/*
 * Holds one support ticket; status defaults to "open", other fields empty or zero.
 */
package online.ixmetec.rblive.model

data class SupportTicket(
    val key: String = "",
    val subject: String = "",
    val message: String = "",
    val status: String = "open",
    val time: Long = 0,
)
