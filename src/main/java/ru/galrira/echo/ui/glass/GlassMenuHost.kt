package ru.galrira.echo.ui.glass

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/**
 * Хост меню под кнопкой: держит один текущий запрос показа — токен владельца, якорь,
 * колбэк закрытия и содержимое.
 */
class GlassMenuHost {
    internal var request: Request? by mutableStateOf(null)

    /** Повторный запрос с тем же токеном и тем же якорем ничего не меняет. */
    internal fun show(
        token: Any,
        anchor: Rect,
        dismiss: () -> Unit,
        content: @Composable ColumnScope.() -> Unit,
    ) {
        val current = request
        // The token is compared by identity and the anchor by equality. A new anchor from the same
        // owner, or any other token, replaces the request.
        if (current != null && current.token === token && current.anchor == anchor) return
        request = Request(token, anchor, dismiss, content)
    }

    /** Закрывает меню, только если оно показано по этому [token]. */
    internal fun hide(token: Any) {
        // Matching by identity keeps a stale owner's hide from closing a menu that another owner
        // opened since.
        if (request?.token === token) request = null
    }

    class Request(
        val token: Any,
        val anchor: Rect,
        val dismiss: () -> Unit,
        val content: @Composable ColumnScope.() -> Unit,
    )
}
