/*
 * Builds the flags triple, whose order combineUiState reads by position.
 */
package online.ixmetec.rblive.ui

internal fun flagsTriple(a: Boolean, b: Boolean, c: String) = Triple(a, b, c)
