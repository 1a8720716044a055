package ru.galrira.echo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.jvm.internal.Ref

internal suspend fun swipeToActPositionSnap(
    offset: Animatable<Float, AnimationVector1D>,
    pos: Ref.FloatRef,
) {
    // Moves the offset straight to pos.element without animating.
    offset.snapTo(pos.element)
}
