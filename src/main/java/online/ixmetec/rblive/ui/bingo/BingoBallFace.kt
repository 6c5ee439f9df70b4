/*
 * Suspends while the face value jumps to 0, rises to 1 and holds there.
 */
package online.ixmetec.rblive.ui.bingo

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.keyframes

internal suspend fun bingoBallFace(face: Animatable<Float, AnimationVector1D>, hero: Boolean) {
    face.animateTo(1f, keyframes {
        durationMillis = if (hero) 550 else 420
        0f at 0
        // Both cases peak at 70% of the duration: 385 of 550 ms, 294 of 420.
        1f at (if (hero) 385 else 294)
    })
}
