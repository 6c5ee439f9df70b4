package online.ixmetec.rblive.ui.bingo

import androidx.compose.ui.graphics.Color

/**
 * Private to this file, so no other file can build one.
 */
private data class BallPalette(val hi: Color, val mid: Color, val lo: Color, val glow: Color, val ink: Color)
