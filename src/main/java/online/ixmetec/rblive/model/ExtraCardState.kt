package online.ixmetec.rblive.model

/**
 * Every field has a default. By default, marked holds 12 even while numbers is empty.
 */
data class ExtraCardState(
    val numbers: List<String> = emptyList(),
    val marked: Set<Int> = setOf(12),          // index 12 is pre-marked by default
    val winningLine: Set<Int> = emptySet(),
    val puroIndex: Int? = null
)
