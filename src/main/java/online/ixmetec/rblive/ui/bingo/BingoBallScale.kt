/*
 * Suspends while scale grows from 0.92 to 1.05, then settles at 1, on the same timing as
 * bingoBallRotate.
 */
package online.ixmetec.rblive.ui.bingo

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.keyframes

internal suspend fun bingoBallScale(scl: Animatable<Float, AnimationVector1D>, hero: Boolean) {
    scl.animateTo(1f, keyframes {
        durationMillis = if (hero) 550 else 420
        0.92f at 0
        // The eased overshoot peaks at 330 of 550 ms, or at 250 of 420.
        1.05f at (if (hero) 330 else 250) using FastOutSlowInEasing
        1f at (if (hero) 550 else 420)
    })
}
