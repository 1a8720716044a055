/*
 * Keeps the fixed composable content for a folder settings screen as fields of one object: text
 * for its dialog title, name field and buttons, and visuals for the wallpaper choices. Each lambda
 * is built once and shared. String resources and theme colours are read only when a lambda runs
 * inside composition, so they follow the current locale and theme.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import ru.galrira.echo.R
import ru.galrira.echo.ui.theme.EchoTheme

internal object ComposableSingletonsFolderSettings {
    @JvmField
    val pickerCloseText: @Composable() RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.cancel))
    }
    @JvmField
    val settingsTitle: @Composable() () -> Unit = @Composable {
            Text(stringResource(R.string.folder_settings))
    }
    @JvmField
    val nameLabel: @Composable() () -> Unit = @Composable {
            Text(stringResource(R.string.folder_name_hint))
    }
    @JvmField
    val saveText: @Composable() RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.save))
    }
    @JvmField
    val cancelText: @Composable() RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.cancel))
    }
    @JvmField
    val defaultWallpaperIcon: @Composable() () -> Unit = @Composable {
            // With contentDescription set to null, this icon gives accessibility services no label
            // of its own.
            Icon(imageVector = Icons.Filled.Wallpaper,
                contentDescription = null,
                tint = EchoTheme.colors.textSecondary)
    }
    @JvmField
    val noWallpaperSwatch: @Composable() () -> Unit = @Composable {
            // Fills whatever size its parent gives it with EchoTheme.colors.wallpaper, so the
            // swatch has no size of its own.
            Box(modifier = Modifier
                .fillMaxSize()
                .background(
                EchoTheme.colors.wallpaper
            ))
    }
    @JvmField
    val addWallpaperIcon: @Composable() () -> Unit = @Composable {
            // Tinted from MaterialTheme, unlike defaultWallpaperIcon, which takes its tint from
            // EchoTheme.
            Icon(imageVector = Icons.Filled.AddPhotoAlternate,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary)
    }
}
