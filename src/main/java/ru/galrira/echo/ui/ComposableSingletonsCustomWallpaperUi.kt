/*
 * Keeps the composable content for a wallpaper delete dialog as fields of one object, so each
 * lambda is built once and the same instance is reused wherever it is passed.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.galrira.echo.R

internal object ComposableSingletonsCustomWallpaperUi {
    @JvmField
    val deleteConfirmText: @Composable() RowScope.() -> Unit = @Composable {
            // Only the confirm label sets a colour, TrashRed; the other three take the surrounding
            // default text colour.
            Text(stringResource(R.string.delete), color = TrashRed)
    }
    @JvmField
    val deleteCancelText: @Composable() RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.cancel))
    }
    @JvmField
    val deleteTitle: @Composable() () -> Unit = @Composable {
            Text(stringResource(R.string.wallpaper_delete_title))
    }
    @JvmField
    val deleteText: @Composable() () -> Unit = @Composable {
            Text(stringResource(R.string.wallpaper_delete_text))
    }
}
