/*
 * Holds the backup prompt's title and button texts, each built once and resolved from string
 * resources when composed.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.galrira.echo.R

/** Shared composable lambdas of the data settings. */
internal object ComposableSingletonsSettingsData {

  /**
   * The RowScope receiver lets it fill a Row-based slot, such as a button's content.
   */
  internal val backupContinueText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.backup_continue))
  }

  internal val backupCancelText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
  }

  internal val backupTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.backup_create))
  }
}
