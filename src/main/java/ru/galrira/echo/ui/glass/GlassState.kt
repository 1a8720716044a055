package ru.galrira.echo.ui.glass

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

/**
 * Стейт стекла: слой, в который [glassSource] записывает содержимое, позиция этого содержимого
 * и колбэк перерисовки.
 */
class GlassState {
    /** Слой-источник размытия; задаётся в [rememberGlassState]. */
    internal var layer: GraphicsLayer? = null

    /** Позиция источника в корне; её пишет [glassSource]. */
    internal var sourcePosition by mutableStateOf(Offset.Zero)

    /**
     * Колбэк, который [glass] вызывает при каждой отрисовке своего фона.
     */
    var onRedraw: (() -> Unit)? = null
}
