package online.ixmetec.rblive.model

data class PollData(
    val question: String = "",
    val options: List<String> = emptyList(),
    val votes: Map<String, Int> = emptyMap(),
) {
    // Number of votes for each option, by option index; out-of-range votes are ignored.
    fun counts(): List<Int> = (0 until options.size).map { i ->
        votes.values.count { v -> v == i }
    }
    /**
     * Counts every vote, including out-of-range ones, so it can exceed the sum of counts().
     */
    fun total(): Int = votes.size
}
