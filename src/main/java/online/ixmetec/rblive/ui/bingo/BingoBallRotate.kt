/*
 * Suspends while rotation swings from -10 to 3, then settles at 0, more slowly for the hero ball.
 */
package online.ixmetec.rblive.ui.bingo

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.keyframes

internal suspend fun bingoBallRotate(rot: Animatable<Float, AnimationVector1D>, hero: Boolean) {
    rot.animateTo(0f, keyframes {
        durationMillis = if (hero) 550 else 420
        -10f at 0
        // The overshoot lands near 60% of the run: 330 of 550 ms, or 250 of 420.
        3f at (if (hero) 330 else 250) using FastOutSlowInEasing
        0f at (if (hero) 550 else 420)
    })
}
