package online.ixmetec.rblive.ui

/**
 * Order matters: combineUiState passes these positionally, and the two Booleans can swap silently.
 */
private fun flagsTriple(a: Boolean, b: Boolean, c: String) = Triple(a, b, c)
