/*
 * Keeps a single delete-icon lambda for the record controls, built once and reused on every
 * composition.
 */
package ru.galrira.echo.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.galrira.echo.R
import ru.galrira.echo.ui.theme.EchoTheme

/** Shared composable lambdas of the record controls. */
internal object ComposableSingletonsRecordControls {

  /**
   * The rec_cancel string serves as the content description, and the tint uses the app theme's
   * secondary text colour.
   */
  internal val cancelIcon: @Composable () -> Unit = {
    Icon(
      Icons.Filled.Delete,
      stringResource(R.string.rec_cancel),
      tint = EchoTheme.colors.textSecondary
    )
  }
}
