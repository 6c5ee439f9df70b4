/*
 * Holds one transaction entry; every field has a default, so it can be built with no arguments.
 */
package online.ixmetec.rblive.model

data class TxItem(val title: String = "", val status: String = "", val time: Long = 0L, val amount: String = "")
