package online.ixmetec.rblive.ui.bingo

import androidx.compose.ui.graphics.Color

/**
 * The colours of one letter's ball: highlight, body, shade, glow and the ink drawn on it.
 */
internal data class BallPalette(val hi: Color, val mid: Color, val lo: Color, val glow: Color, val ink: Color)
