/*
 * Renders a scrollable arcade menu: a header row with a title and a pill badge, then the fixed
 * games list laid out as a two-column grid of tiles. Tapping a tile passes that ArcadeGame to the
 * caller's onOpen callback. Apart from the scroll position, the screen keeps no state of its own.
 */
package online.ixmetec.rblive.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.ixmetec.rblive.ui.theme.bg
import online.ixmetec.rblive.ui.theme.text1
import online.ixmetec.rblive.ui.theme.text2

/** Games shown in the arcade grid; tapping a tile hands the game to onOpen. */
private val games = listOf(
    ArcadeGame("flappy",  "Flappy Wing",   "Tap to survive!",        "🐤"),
    ArcadeGame("bricks",  "Brick Blast",   "Break all bricks!",      "🧱"),
    ArcadeGame("space",   "Space Blaster", "Shoot the invaders!",    "🚀"),
    ArcadeGame("dash",    "Dash Rush",     "Jump over blocks!",      "🏃"),
    ArcadeGame("stars",   "Star Catcher",  "Catch falling stars!",   "⭐"),
    ArcadeGame("target",  "Target Tap",    "Tap before they vanish!","🎯"),
)

/**
 * The screen only reports the chosen game through onOpen; what opening a game means is left to the
 * caller.
 */
@Composable
fun GamesScreen(onOpen: (ArcadeGame) -> Unit) {
    // Modifier order matters here. background comes first, so it fills the whole screen behind the
    // scroll. verticalScroll comes before padding, so the 16dp inset scrolls with the content
    // instead of framing a fixed viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // SpaceBetween pushes the title column to the left edge and the badge to the right edge,
        // and Top alignment keeps the badge level with the title's first line.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column {
                Text("🎮 Phaser Arcade", color = text1, fontSize = 22.sp,
                    fontWeight = FontWeight.Black)
                Text("Powered by Phaser.io", color = text2, fontSize = 11.sp)
            }
            // clip comes before background, so the tinted fill takes the 20dp rounded pill shape;
            // padding comes last, so it spaces the text inside the pill.
            Text(
                "HTML5 GAMES",
                color = Color(0xFFA5B4FC),
                fontSize = 10.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0x266367F1))
                    .padding(horizontal = 12.dp, vertical = 5.dp),
            )
        }
        Spacer(Modifier.height(16.dp))

        // chunked(2) splits the six games into three rows of two; a list of odd length would end
        // with a one-item row.
        games.chunked(2).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tile takes weight(1f), so two tiles split the width left after the 10dp gap
                // equally. clickable sits before padding, so the whole tile, inset included, is
                // the tap target.
                row.forEach { g ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(18.dp))
                            .background(
                                Brush.linearGradient(
                                    listOf(Color(0xFF0D1A30), Color(0xFF152A4A))
                                )
                            )
                            .clickable { onOpen(g) }
                            .padding(16.dp),
                    ) {
                        Text(g.emoji, fontSize = 32.sp)
                        Spacer(Modifier.height(8.dp))
                        Text(g.title, color = text1, fontWeight = FontWeight.Bold)
                        Text(g.blurb, color = text2, fontSize = 12.sp)
                    }
                }
                // With the six entries here every row holds two tiles, so this branch does not
                // run. With five entries, the last tile would stretch to full width without this
                // equal-weight spacer.
                if (row.size == 1) Spacer(Modifier.weight(1f))   // balance odd count
            }
            // Adds 10dp after every row, the last one included, matching the horizontal spacedBy
            // gap between tiles.
            Spacer(Modifier.height(10.dp))
        }
    }
}
