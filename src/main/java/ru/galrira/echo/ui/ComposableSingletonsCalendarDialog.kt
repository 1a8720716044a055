/*
 * Holds three fixed composable lambdas for calendar controls: a row-scoped cancel label, and left
 * and right arrow icons whose content descriptions come from string resources. Each is a val in an
 * object, so every caller reuses one instance. stringResource resolves text during composition, so
 * labels follow the current locale.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.galrira.echo.R

object ComposableSingletonsCalendarDialog {
    internal val cancelText: @Composable (RowScope.() -> Unit) = {

        Text(
            text = stringResource(R.string.cancel),
        )
    }

    /**
     * AutoMirrored flips this arrow in right-to-left layouts, so it still points toward the
     * previous item.
     */
    internal val previousMonthIcon: @Composable () -> Unit = {

        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = stringResource(R.string.calendar_prev),
        )
    }

    /**
     * Mirrors the same way as the left arrow, keeping "next" on the reading-forward side.
     */
    internal val nextMonthIcon: @Composable () -> Unit = {

        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = stringResource(R.string.calendar_next),
        )
    }
}
