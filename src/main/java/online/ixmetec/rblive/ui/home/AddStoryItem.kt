/*
 * Draws the "Your story" tile for a lazy row: a gradient ring around the current user's avatar, a
 * small plus badge and a caption below. Tapping anywhere in the column calls onAdd. The tile is an
 * invoke operator on LazyItemScope, so an instance is called from inside a lazy list item.
 */
package online.ixmetec.rblive.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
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

import online.ixmetec.rblive.model.UserProfile
import online.ixmetec.rblive.ui.theme.accent
import online.ixmetec.rblive.ui.theme.bg
import online.ixmetec.rblive.ui.theme.text2

/**
 * onAdd is the single tap handler for the whole tile; me supplies the avatar and may be null.
 */
internal class AddStoryItem(private val onAdd: () -> Unit, private val me: UserProfile?) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            modifier = Modifier.clickable(onClick = onAdd),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 62 dp box stacks its children: the gradient disc fills it, and the 54 dp avatar
            // sits centred on top, leaving a 4 dp gradient ring on each side ((62 - 54) / 2). The
            // badge is pinned to the bottom-end corner.
            Box(modifier = Modifier.size(62.dp), contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier
                        .size(62.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    Color(0xFF4776F4),
                                    Color(0xFF38BDF8)
                                )
                            )
                        ),
                )

                // With no profile, the avatar receives an empty photo string and the name "You".
                Avatar(me?.photo ?: "", me?.name ?: "You", size = 54.dp)
                // The 2 dp border in the bg colour separates the 18 dp badge from the ring and
                // avatar beneath it.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(accent)
                        .border(2.dp, bg, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "+",
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Your story",
                color = text2,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
