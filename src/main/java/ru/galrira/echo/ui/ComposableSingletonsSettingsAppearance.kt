/*
 * Provides two fixed composable lambdas for the appearance settings: a plain swatch that stands
 * for having no wallpaper, and an icon for adding one. Both are built once with the object and
 * reused each time they are composed.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import ru.galrira.echo.R
import ru.galrira.echo.ui.theme.EchoTheme

/** Shared composable lambdas of the appearance settings. */
internal object ComposableSingletonsSettingsAppearance {

  // Swatch filled with the default wallpaper colour.
  internal val noWallpaperSwatch: @Composable () -> Unit = {
    Box(Modifier.size(SwatchSize).background(EchoTheme.colors.wallpaper))
  }

  /**
   * Tinted with the Material primary colour, and the wallpaper_add string doubles as the icon's
   * accessibility description.
   */
  internal val addWallpaperIcon: @Composable () -> Unit = {
    Icon(
      Icons.Filled.AddPhotoAlternate,
      stringResource(R.string.wallpaper_add),
      tint = MaterialTheme.colorScheme.primary
    )
  }
}
