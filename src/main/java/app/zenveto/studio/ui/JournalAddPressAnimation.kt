package app.zenveto.studio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

// Press-in then spring back before running the click; the opening flag is always cleared afterwards.
internal suspend fun journalAddPressAnimation(pressScale: Animatable<Float, AnimationVector1D>, onClick: () -> Unit, opening: MutableState<Boolean>) {
    try {
        // 55 ms press to 87% scale, then 105 ms eased return.
        pressScale.animateTo(0.87f, tween(55))
        pressScale.animateTo(1f, tween(105, easing = FastOutSlowInEasing))
        // Runs only after both animations finish; cancellation skips the click.
        onClick()
    } finally {
        opening.value = false
    }
}
