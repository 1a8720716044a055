/*
 * Holds one top-level composable lambda with a RowScope receiver that renders the localized cancel
 * string.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.galrira.echo.R

internal val gesturesCancelButtonLabel:
        (@Composable RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.cancel))
}
