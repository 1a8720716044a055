/*
 * Supplies top-level composable lambdas for two confirmations, model deletion and dropping all
 * audio, plus delete and download icons. Every string is resolved from resources during
 * composition, so it follows the current locale.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.galrira.echo.R
import ru.galrira.echo.ui.theme.EchoTheme

/**
 * Unlike the folder delete label, this one uses the default text color.
 */
internal val modelDeleteButtonLabel:
        (@Composable RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.delete))
}

internal val modelCancelButtonLabel:
        (@Composable RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.cancel))
}

/**
 * It has no receiver, unlike the button labels, so any plain composable slot accepts it.
 */
internal val modelDeleteTitle: (@Composable () -> Unit) = {
    Text(text = stringResource(id = R.string.model_delete_title))
}

internal val dropDeleteButtonLabel:
        (@Composable RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.delete))
}

internal val dropCancelButtonLabel:
        (@Composable RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.cancel))
}

internal val dropAllAudioText: (@Composable () -> Unit) = {
    Text(text = stringResource(id = R.string.drop_all_audio))
}

/**
 * textSecondary is read from EchoTheme while the icon is composed, so it follows whichever theme
 * encloses it.
 */
internal val deleteIcon: (@Composable () -> Unit) = {
    Icon(imageVector = Icons.Filled.Delete, contentDescription =
    stringResource(id = R.string.delete), tint = EchoTheme.colors.textSecondary)
}

/**
 * Its tint is the primary color of the MaterialTheme color scheme in effect where it is composed.
 */
internal val downloadIcon: (@Composable () -> Unit) = {
    Icon(imageVector = Icons.Filled.Download, contentDescription =
    stringResource(id = R.string.download), tint = MaterialTheme.colorScheme.primary)
}
