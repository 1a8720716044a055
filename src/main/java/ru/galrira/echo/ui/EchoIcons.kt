/*
 * Builds the app's outline icons as Compose ImageVectors from SVG-style path strings on a 24-unit
 * viewport. Every public property passes its path parts to the private icon builder, which turns
 * each part into one black path. Each path is stroked with rounded caps and joins unless it is
 * marked filled. Properties are lazy, so each vector is parsed and built on first read, and that
 * same instance is reused afterwards. The gesture icons all start with the shared HAND outline and
 * add their own motion marks on top, while the action icons draw only their own parts.
 */
package ru.galrira.echo.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Обводочные иконки по вьюбоксу 24. */
object EchoIcons {

    // Общая «ладонь» для всех жестов: жесты отличаются не ладонью, а
    // «движением» (стрелки/кольцо/дуга).
    private const val HAND =
        "M9 15.7V9.25a1.5 1.5 0 0 1 3 0V13l4.35.95a1.7 1.7 0 0 1 1.32 1.95l-.62 3.7" +
            "a2 2 0 0 1-1.97 1.67H11.1a2 2 0 0 1-1.55-.74L5.9 16.1a1.25 1.25 0 0 1 1.9-1.62z"

    /**
     * One path of an icon: d is path-data text for addPathNodes, and filled switches that path
     * from a stroke to a solid fill, so the two are never applied together.
     */
    private class P(val d: String, val filled: Boolean = false)

    /** stroke-width 1.7, округлые концы/стыки; filled-части заливаются вместо обводки. */
    private fun icon(name: String, vararg parts: P): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
            /**
             * Parts are added in argument order, so a later path is painted over the earlier ones.
             */
            for (p in parts) {
                // The 1.7 line width and the round cap and join are passed for filled parts too,
                // but with stroke set to null they have no visible effect.
                addPath(
                    pathData = addPathNodes(p.d),
                    fill = if (p.filled) SolidColor(Color.Black) else null,
                    stroke = if (!p.filled) SolidColor(Color.Black) else null,
                    strokeLineWidth = 1.7f,
                    strokeLineCap = StrokeCap.Round,
                    strokeLineJoin = StrokeJoin.Round,
                )
            }
        }.build()

    // --- жесты (разные «движения» на общей hand) ---

    val tap: ImageVector by lazy { icon("tap", P(HAND), P("M6.5 9.25a4 4 0 0 1 8 0")) }

    /**
     * Uses the same HAND as tap but adds two arcs of different radii instead of one, and these
     * extra arcs are the only thing that sets it apart from tap.
     */
    val doubleTap: ImageVector by lazy {
        icon("doubleTap", P(HAND), P("M6.7 9.25a3.8 3.8 0 0 1 7.6 0"), P("M3.9 9.25a6.6 6.6 0 0 1 13.2 0"))
    }

    val swipeLeft: ImageVector by lazy {
        icon("swipeLeft", P(HAND), P("M16 4.6H5.5"), P("M8 2.1L5.5 4.6L8 7.1"))
    }

    val swipeRight: ImageVector by lazy {
        icon("swipeRight", P(HAND), P("M8 4.6h10.5"), P("M16 2.1l2.5 2.5L16 7.1"))
    }

    /**
     * Besides HAND, it draws a full circle written as two 180-degree arcs, plus a two-segment
     * line, and none of these parts is filled.
     */
    val longPress: ImageVector by lazy {
        icon(
            "longPress", P(HAND),
            P("M14.6 6.3a3.6 3.6 0 1 0 7.2 0a3.6 3.6 0 1 0-7.2 0"),
            P("M18.2 4.5V6.3l1.3.9"),
        )
    }

    /**
     * The only icon in the gesture group without HAND; it is a closed circle with a diagonal
     * stroke across it.
     */
    val none: ImageVector by lazy {
        icon("none", P("M20 12a8 8 0 1 1-16 0a8 8 0 0 1 16 0z"), P("M6.3 17.7L17.7 6.3"))
    }

    // --- действия ---

    val open: ImageVector by lazy {
        icon("open", P("M6 3.5h8l4 4V20.5H6z"), P("M14 3.5v4h4"), P("M9.2 12.5h5.6"), P("M9.2 16h5.6"))
    }

    val select: ImageVector by lazy {
        icon("select", P("M5 4h14a1 1 0 0 1 1 1v14a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V5a1 1 0 0 1 1-1z"), P("M8 12.4l3 3l5-6"))
    }

    /**
     * The triangle is closed with z but only stroked, not filled, because P defaults filled to
     * false.
     */
    val play: ImageVector by lazy {
        icon("play", P("M8 5.5v13l11-6.5z"))
    }

    val pin: ImageVector by lazy {
        icon("pin", P("M9 4h6l-1 6l3 3H7l3-3z"), P("M12 13v7.5"))
    }

    val remind: ImageVector by lazy {
        icon("remind", P("M6 17v-6a6 6 0 0 1 12 0v6l1.5 2h-15z"), P("M10 21.5h4"))
    }

    val move: ImageVector by lazy {
        icon(
            "move",
            P("M3.5 6.5A1.5 1.5 0 0 1 5 5h4l2 2.5h8a1.5 1.5 0 0 1 1.5 1.5v8.5a1.5 1.5 0 0 1-1.5 1.5H5a1.5 1.5 0 0 1-1.5-1.5z"),
            P("M9 13.2h6"),
            P("M12.6 10.6L15.2 13.2l-2.6 2.6"),
        )
    }

    val copy: ImageVector by lazy {
        icon(
            "copy",
            P("M9 9h10a1 1 0 0 1 1 1v9a1 1 0 0 1-1 1H9a1 1 0 0 1-1-1v-9a1 1 0 0 1 1-1z"),
            P("M16 6V5a1 1 0 0 0-1-1H5a1 1 0 0 0-1 1v10a1 1 0 0 0 1 1h2"),
        )
    }

    val share: ImageVector by lazy {
        icon(
            "share",
            P("M8.5 12a2.5 2.5 0 1 1-5 0a2.5 2.5 0 0 1 5 0z"),
            P("M20.5 6a2.5 2.5 0 1 1-5 0a2.5 2.5 0 0 1 5 0z"),
            P("M20.5 18a2.5 2.5 0 1 1-5 0a2.5 2.5 0 0 1 5 0z"),
            P("M8.2 10.9L15.6 7.1"),
            P("M8.2 13.1L15.6 16.9"),
        )
    }

    val transcribe: ImageVector by lazy {
        icon("transcribe", P("M4 10v4"), P("M8 7v10"), P("M12 4v16"), P("M16 8v8"), P("M20 11v2"))
    }

    val trash: ImageVector by lazy {
        icon(
            "trash",
            P("M4.5 7h15"),
            P("M9.5 7V4.8h5V7"),
            P("M6.5 7l1 12.5h9l1-12.5"),
            P("M10 10.5v6"),
            P("M14 10.5v6"),
        )
    }

    val switchFolders: ImageVector by lazy {
        icon("switchFolders", P("M4 9h13"), P("M13.5 5.5L17 9l-3.5 3.5"), P("M20 15H7"), P("M10.5 11.5L7 15l3.5 3.5"))
    }
}
