package ru.galrira.echo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.galrira.echo.R

/** Shared composable lambdas of the data settings. */
internal object `ComposableSingletons$SettingsDataKt` {

  /**
   * The RowScope receiver fits button content. The label is looked up at composition time, so it
   * follows the current locale.
   */
  internal val `lambda$_1937065209`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.backup_continue))
  }

  internal val `lambda$226551365`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
  }

  /**
   * There is no receiver here, so this fits slots whose lambda takes none.
   */
  internal val `lambda$1184576992`: @Composable () -> Unit = {
    Text(stringResource(R.string.backup_create))
  }
}
