/*
 * Holds fixed composable lambdas for the pinned screen: icons for showing the list and unpinning,
 * plus titles and button texts for the list and the reminder. Each is built once with the object
 * and reused, and its string is read from resources when composed.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.galrira.echo.R
import ru.galrira.echo.ui.theme.EchoTheme

/** Shared composable lambdas of the pinned screen. */
internal object ComposableSingletonsPinned {

  /**
   * The string doubles as the icon's content description, and the tint follows the Material
   * onSurface colour.
   */
  internal val showAllIcon: @Composable () -> Unit = {
    Icon(
      Icons.AutoMirrored.Filled.List,
      stringResource(R.string.pinned_list),
      tint = MaterialTheme.colorScheme.onSurface
    )
  }

  internal val listCloseText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
  }

  internal val listTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.pinned_title))
  }

  /**
   * Tinted with the app theme's secondary text colour rather than a Material scheme colour.
   */
  internal val unpinIcon: @Composable () -> Unit = {
    Icon(
      Icons.Filled.Close,
      stringResource(R.string.unpin),
      tint = EchoTheme.colors.textSecondary
    )
  }

  internal val remindCancelText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
  }

  internal val remindClearText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.reminder_clear))
  }

  internal val remindTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.remind))
  }
}
