package ru.galrira.echo.ui.glass

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Хост меню, который предоставляет [GlassMenuScaffold]; вне скаффолда — null.
 */
val LocalGlassMenuHost = staticCompositionLocalOf<GlassMenuHost?> { null }

/**
 * Меню: размещается у поля и открывается поверх всей страницы (только в [GlassMenuScaffold]); вне контейнера — системный DropdownMenu.
 */
@Composable
fun GlassMenu(expanded: Boolean, onDismissRequest: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val host = LocalGlassMenuHost.current
    if (host == null) {
        DropdownMenu(expanded = expanded, onDismissRequest = onDismissRequest, content = content)
        return
    }
    // Created once per call site and passed to both show and hide, so the host always receives the
    // same object for this menu across recompositions.
    val token = remember { Any() }
    // Якорь — место самого поля (родитель), а не подписи/иконки, на которых стоит GlassMenu.
    var anchor by remember { mutableStateOf<Rect?>(null) }
    Spacer(Modifier.size(0.dp).onGloballyPositioned { anchor = it.parentLayoutCoordinates?.boundsInRoot() })
    // Read through state inside the lambdas given to the host, so they always call the latest
    // onDismissRequest and content without the menu being shown again.
    val currentOnDismiss = rememberUpdatedState(onDismissRequest)
    val currentContent = rememberUpdatedState(content)
    val a = anchor
    if (expanded && a != null) {
        // SideEffect: хост получает актуальный якорь на каждой рекомпозиции.
        SideEffect {
            host.show(token, a, { currentOnDismiss.value() }) { currentContent.value(this) }
        }
    }
    // Keyed on expanded: hide runs whenever expanded flips and when GlassMenu leaves composition,
    // so a removed menu does not leave its request open.
    DisposableEffect(expanded) { onDispose { host.hide(token) } }
}

/**
 * Скаффолд страницы, под которой GlassMenu рисуют поверх всего контента: запрос от вложенного меню
 * поднимается в хост, здесь рисуется карточка-меню, scrim и размытый контент.
 */
@Composable
fun GlassMenuScaffold(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val host = remember { GlassMenuHost() }
    val request = host.request
    val shown = remember { mutableStateOf<GlassMenuHost.Request?>(null) }
    val anim = remember { Animatable(0f) }
    // shown is set at the start of opening but cleared only after the close animation ends, so the
    // card stays visible while fading out. If a new request arrives mid-animation, this coroutine
    // is cancelled and the clearing step never runs.
    LaunchedEffect(request) {
        if (request != null) shown.value = request
        // Opening takes 220 ms and closing 160 ms.
        anim.animateTo(if (request != null) 1f else 0f, tween(if (request != null) 220 else 160, easing = FastOutSlowInEasing))
        if (request == null) shown.value = null
    }
    // Кнопка "назад": с открытым всплывающим меню закрываем меню, а не текущий экран.
    BackHandler(enabled = request != null) { request?.dismiss?.invoke() }
    val hostPos = remember { mutableStateOf(Offset.Zero) }
    Box(modifier.fillMaxSize().onGloballyPositioned { hostPos.value = it.positionInRoot() }) {
        // Blur страницы растёт вместе с анимацией; при прогрессе около нуля RenderEffect не ставится.
        Box(Modifier.fillMaxSize().graphicsLayer {
            val blurAmount = anim.value
            renderEffect = if (blurAmount > 0.01f && glassBlurSupported) {
                val radius = 10.dp.toPx() * blurAmount
                BlurEffect(radius, radius, TileMode.Clamp)
            } else null
        }) {
            CompositionLocalProvider(LocalGlassMenuHost provides host) { content() }
        }
        // Reads shown, not request, so the scrim and card stay drawn during the close animation.
        val req = shown.value
        if (req != null) {
            // Scrim ловит тап мимо меню; затемнение появляется по прогрессу анимации.
            Box(
                Modifier.fillMaxSize()
                    .drawBehind { drawRect(Color.Black.copy(alpha = 0.28f * anim.value)) }
                    .pointerInput(req) { detectTapGestures { req.dismiss() } }
            )
            // Карточка меню поверх размытого контента, у якоря поля, не шире самого широкого пункта.
            Layout(
                content = { MenuCard(req.content) },
                modifier = Modifier.fillMaxSize(),
            ) { measurables, constraints ->
                val pad = 8.dp.roundToPx()
                val gap = 6.dp.roundToPx()
                val bottomInset = 24.dp.roundToPx()
                val maxW = constraints.maxWidth
                val maxH = constraints.maxHeight
                // coerceAtLeast(0) keeps maxWidth non-negative on very narrow hosts, because
                // Constraints rejects negative sizes.
                val menu = measurables[0].measure(Constraints(maxWidth = (maxW - pad * 2).coerceAtLeast(0)))
                // По правому краю якоря. Якорь — в координатах корня; переводим в координаты хоста.
                val x = ((req.anchor.right - hostPos.value.x).roundToInt() - menu.width).coerceIn(pad, (maxW - menu.width - pad).coerceAtLeast(pad))
                val below = (req.anchor.bottom - hostPos.value.y).roundToInt() + gap
                // Открываем вниз от поля, если влезает.
                val fitsBelow = below + menu.height <= maxH - bottomInset
                val y = if (fitsBelow) below
                else ((req.anchor.top - hostPos.value.y).roundToInt() - gap - menu.height).coerceAtLeast(bottomInset)
                layout(maxW, maxH) {
                    // Раскрываем от правого края якоря (transformOrigin 1,0|1): масштаб и прозрачность по прогрессу.
                    menu.placeWithLayer(x, y) {
                        alpha = anim.value
                        // Scale goes from 0.8 at progress 0 to 1.0 when fully open.
                        val s = 0.8f + 0.2f * anim.value
                        scaleX = s; scaleY = s
                        // The card grows from its top-right corner when placed below and from its
                        // bottom-right corner when placed above.
                        transformOrigin = TransformOrigin(1f, if (fitsBelow) 0f else 1f)
                    }
                }
            }
        }
    }
}

/** Внешний вид карточки меню — гладкая скруглённая поверхность. */
@Composable
private fun MenuCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.86f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)),
    ) {
        // Ширина по самому широкому пункту, но не шире экрана (ограничена constraints хоста).
        Column(modifier = Modifier.width(IntrinsicSize.Max), content = content)
    }
}
