package online.ixmetec.rblive.data

/**
 * Winner and PURO (one-away) detection.
 */
object BingoRules {
    private val allLines: List<List<Int>> = buildList {
        // Cells are row-major, index = row * 5 + column, so row 2 is 10..14.
        for (r in 0 until 5) add((0..4).map { r * 5 + it })   // rows
        for (c in 0 until 5) add((0..4).map { it * 5 + c })   // columns
        add(listOf(0, 6, 12, 18, 24))                          // main diagonal
        add(listOf(4, 8, 12, 16, 20))                          // anti-diagonal
    }

    /**
     * Any other name, including "Double Bingo", falls back to the 12 straight lines.
     */
    fun winningWays(pattern: String): List<List<Int>> = when (pattern) {
        "Four Corners" -> listOf(listOf(0, 4, 20, 24))
        "Blackout" -> listOf((0 until 25).toList())
        "Letter X" -> listOf(listOf(0, 4, 6, 8, 12, 16, 18, 20, 24))
        "Letter T" -> listOf(listOf(0, 1, 2, 3, 4, 7, 12, 17, 22))
        "Letter L" -> listOf(listOf(0, 5, 10, 15, 20, 21, 22, 23, 24))
        "Letter C" -> listOf(listOf(0, 1, 2, 3, 4, 5, 10, 15, 20, 21, 22, 23, 24))
        // Z = top row + anti-diagonal + bottom row
        "Letter Z" -> listOf(
            listOf(0, 1, 2, 3, 4, 8, 12, 16, 20, 21, 22, 23, 24)
        )
        "Diamond" -> listOf(listOf(2, 6, 8, 11, 12, 13, 16, 18, 22))
        // middle row + middle column
        "Plus Sign" -> listOf(listOf(10, 11, 12, 13, 14, 2, 7, 17, 22))
        // border ring = 16 cells
        "Outside Border" -> listOf(
            listOf(0, 1, 2, 3, 4, 5, 9, 10, 14, 15, 19, 20, 21, 22, 23, 24)
        )
        else -> allLines
    }

    /** the winning cell set if marked satisfies the pattern, else null */
    fun winningLine(pattern: String, marked: Set<Int>): List<Int>? {
        val w = winningWays(pattern)
        if (pattern == "Double Bingo") {
            val lines = w.filter { line -> line.all { marked.contains(it) } }
            // Two crossing lines share a cell, and distinct drops it: row 2 plus column 2 gives 9
            // cells, not 10. take(2) keeps the first two in allLines order.
            return if (lines.size >= 2) lines.take(2).flatten().distinct() else null
        }
        return w.firstOrNull { line -> line.all { marked.contains(it) } }
    }

    /** the unmarked cell of the first line that is exactly one cell away, else null (= PURO) */
    fun puroIndex(pattern: String, marked: Set<Int>): Int? {
        val w = if (pattern == "Double Bingo") allLines else winningWays(pattern)
        // Double Bingo only becomes "nearly done" once a line is already won
        if (pattern == "Double Bingo" && w.count { line -> line.all { marked.contains(it) } } < 1) return null
        // Complete lines have no unmarked cell and are skipped, so this finds the first line still
        // missing exactly one.
        val idx = w.firstOrNull { line -> line.count { it !in marked } == 1 } ?: return null
        return idx.first { it !in marked }
    }

    fun markedCells(card: List<String>, drawn: Set<Int>): Set<Int> {
        // An empty card marks only the centre cell.
        if (card.isEmpty()) return setOf(12)
        val out = LinkedHashSet<Int>()
        for (i in card.indices) {
            val v = card[i]
            val n = v.toIntOrNull()
            when {
                // "FREE" counts without a draw; text that is neither "FREE" nor a number is never
                // marked.
                v == "FREE" -> out.add(i)
                n != null && drawn.contains(n) -> out.add(i)
            }
        }
        return out
    }
}
