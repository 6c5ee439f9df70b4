/*
 * Holds one notification record; every field has a default, allowing no-argument construction.
 */
package online.ixmetec.rblive.model

data class AppNotif(
    val key: String = "",
    val msg: String = "",
    val time: Long = 0,
    val type: String = "",
    val from: String = "",
    val read: Boolean = false
)
