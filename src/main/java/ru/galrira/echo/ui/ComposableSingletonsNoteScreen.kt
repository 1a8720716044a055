/*
 * Holds ready-made composable lambdas for a note screen's icons, button labels and dialog texts,
 * each built once when the file is initialized so callers pass the same lambda instance into
 * Compose slots instead of allocating a new one on every recomposition.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.ui.res.stringResource
import ru.galrira.echo.R

/**
 * Marking each shared lambda stable lets Compose treat the value as unchanging, so composables
 * that receive it can skip recomposition when their other inputs are equal.
 */
@Stable
internal val cancelIcon: @Composable () -> Unit =
    @Composable {
        // The label is looked up through stringResource while composing, not when the val is
        // created, so it follows the current locale and configuration.
        Icon(Icons.Filled.Close, contentDescription = stringResource(id = R.string.cancel))
    }

@Stable
internal val saveIcon: @Composable () -> Unit =
    @Composable {
        // Only this icon sets a tint; it reads the primary color from the theme in effect where it
        // is composed, while the other icons keep Icon's default content color.
        Icon(
            Icons.Filled.Check,
            contentDescription = stringResource(id = R.string.save),
            tint = MaterialTheme.colorScheme.primary
        )
    }

@Stable
internal val copyIcon: @Composable () -> Unit =
    @Composable {
        Icon(Icons.Filled.ContentCopy, contentDescription = stringResource(R.string.copy))
    }

@Stable
internal val shareIcon: @Composable () -> Unit =
    @Composable {
        Icon(Icons.Filled.Share, contentDescription = stringResource(R.string.share))
    }

@Stable
internal val replay10Icon: @Composable () -> Unit =
    @Composable {
        Icon(Icons.Filled.Replay10, contentDescription = stringResource(R.string.back_10))
    }

@Stable
internal val forward10Icon: @Composable () -> Unit =
    @Composable {
        Icon(Icons.Filled.Forward10, contentDescription = stringResource(R.string.forward_10))
    }

/**
 * The RowScope receiver matches the content slot type of Material 3 buttons, so this lambda can be
 * passed directly as a button's content.
 */
@Stable
internal val cancelOutlinedButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
        Text(stringResource(R.string.cancel))
    }

@Stable
internal val saveButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
        Text(stringResource(R.string.save))
    }

/**
 * Dialog titles and bodies use a plain () -> Unit type, which fits the title and text slots of
 * AlertDialog.
 */
@Stable
internal val unsavedTitleText: @Composable () -> Unit =
    @Composable {
        Text(stringResource(R.string.unsaved_title))
    }

@Stable
internal val unsavedBodyText: @Composable () -> Unit =
    @Composable {
        Text(stringResource(R.string.unsaved_text))
    }

@Stable
internal val saveTextButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
        Text(stringResource(R.string.save))
    }

@Stable
internal val discardTextButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
        Text(stringResource(R.string.discard))
    }

@Stable
internal val dropAudioTitleText: @Composable () -> Unit =
    @Composable {
        Text(stringResource(R.string.drop_audio_title))
    }

@Stable
internal val dropAudioBodyText: @Composable () -> Unit =
    @Composable {
        Text(stringResource(R.string.drop_audio_text))
    }

@Stable
internal val deleteTextButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
        Text(stringResource(R.string.delete))
    }

/**
 * Shows the same label as cancelOutlinedButtonContent but is a separate instance, so either call
 * site's content can be changed without affecting the other.
 */
@Stable
internal val cancelTextButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
        Text(stringResource(R.string.cancel))
    }
