/*
 * Collects fixed composable lambdas shared across screens: an empty row slot, a back icon, a
 * speech-language label, and the title, text and button labels for transcribing again. As
 * object-level vals, each is built once and reused. RowScope-typed lambdas fit slots that lay
 * content out in a row, while plain ones fit title, text or icon slots.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.galrira.echo.R

object `ComposableSingletons$CommonKt` {
    // Intentionally renders nothing.
    internal val `lambda$_1364146925`: @Composable (RowScope.() -> Unit) = {
    }

    /**
     * The auto-mirrored back arrow flips under right-to-left layout, and its description comes
     * from the back string.
     */
    internal val `lambda$_98731792`: @Composable () -> Unit = {

        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back),
        )
    }

    internal val `lambda$_1294057038`: @Composable () -> Unit = {

        Text(
            text = stringResource(R.string.speech_language),
        )
    }

    /**
     * Shows the same text as the last cancel lambda but is a separate instance, so changing one
     * leaves the other as it is.
     */
    internal val `lambda$_363977237`: @Composable (RowScope.() -> Unit) = {

        Text(
            text = stringResource(R.string.cancel),
        )
    }

    internal val `lambda$923185988`: @Composable () -> Unit = {

        Text(
            text = stringResource(R.string.retranscribe_title),
        )
    }

    internal val `lambda$1617832995`: @Composable () -> Unit = {

        Text(
            text = stringResource(R.string.retranscribe_text),
        )
    }

    /**
     * Row-scoped, so it fits a button-style slot beside the cancel label.
     */
    internal val `lambda$_206642773`: @Composable (RowScope.() -> Unit) = {

        Text(
            text = stringResource(R.string.transcribe_again),
        )
    }

    internal val `lambda$1182651241`: @Composable (RowScope.() -> Unit) = {

        Text(
            text = stringResource(R.string.cancel),
        )
    }
}
