/*
 * Holds a skin's id, name, Long cost and emoji, all required at construction.
 */
package online.ixmetec.rblive.model

data class SkinItem(val id: String, val name: String, val cost: Long, val emoji: String)
