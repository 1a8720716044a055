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

/**
 * Shared composable instances, each created once; the RowScope ones can only run inside a Row
 * scope.
 */
internal object ComposableSingletonsFolderSettings {
    @JvmField
    val `lambda-1`: @Composable() RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.cancel))
    }
    @JvmField
    val `lambda-2`: @Composable() () -> Unit = @Composable {
            Text(stringResource(R.string.folder_settings))
    }
    @JvmField
    val `lambda-3`: @Composable() () -> Unit = @Composable {
            Text(stringResource(R.string.folder_name_hint))
    }
    @JvmField
    val `lambda-4`: @Composable() RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.save))
    }
    @JvmField
    val `lambda-5`: @Composable() RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.cancel))
    }
    @JvmField
    val `lambda-6`: @Composable() () -> Unit = @Composable {
            // A null description makes screen readers treat the icon as decoration and skip it.
            Icon(imageVector = Icons.Filled.Wallpaper,
                contentDescription = null,
                tint = EchoTheme.colors.textSecondary)
    }
    @JvmField
    val `lambda-7`: @Composable() () -> Unit = @Composable {
            // There is no child: the Box only paints the theme wallpaper color over all the space
            // its parent allows.
            Box(modifier = Modifier
                .fillMaxSize()
                .background(
                EchoTheme.colors.wallpaper
            ))
    }
    @JvmField
    val `lambda-8`: @Composable() () -> Unit = @Composable {
            // Tinted from MaterialTheme, unlike lambda-6, which takes its tint from EchoTheme.
            Icon(imageVector = Icons.Filled.AddPhotoAlternate,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary)
    }
}
