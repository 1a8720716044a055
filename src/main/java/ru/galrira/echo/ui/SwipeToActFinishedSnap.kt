package ru.galrira.echo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun swipeToActFinishedSnap(
    offset: Animatable<Float, AnimationVector1D>,
    at: Float,
) {
    // Jumps the offset to at, cancelling any running animation.
    offset.snapTo(at)
}
