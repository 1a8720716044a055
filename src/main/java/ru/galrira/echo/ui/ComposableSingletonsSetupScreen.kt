/*
 * Keeps two label lambdas as object fields, built once and reused at each call; their RowScope
 * receiver lets them fill row content slots such as a button's content.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.galrira.echo.R

internal object ComposableSingletonsSetupScreen {
    /**
     * Only this label gets 6.dp of vertical padding, so it stands taller than laterText.
     */
    val downloadText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.setup_download),
            modifier = Modifier.padding(vertical = 6.dp)
        )
    }

    val laterText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.setup_later))
    }
}
