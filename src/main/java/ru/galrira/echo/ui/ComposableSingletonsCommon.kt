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

object ComposableSingletonsCommon {
    // Intentionally renders nothing.
    internal val noActions: @Composable (RowScope.() -> Unit) = {
    }

    /**
     * The auto-mirrored back arrow flips under right-to-left layout, and its description comes
     * from the back string.
     */
    internal val backIcon: @Composable () -> Unit = {

        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back),
        )
    }

    internal val languageTitle: @Composable () -> Unit = {

        Text(
            text = stringResource(R.string.speech_language),
        )
    }

    /**
     * Shows the same text as retranscribeCancelText but is a separate instance, so changing one
     * leaves the other as it is.
     */
    internal val languageCancelText: @Composable (RowScope.() -> Unit) = {

        Text(
            text = stringResource(R.string.cancel),
        )
    }

    internal val retranscribeTitle: @Composable () -> Unit = {

        Text(
            text = stringResource(R.string.retranscribe_title),
        )
    }

    internal val retranscribeText: @Composable () -> Unit = {

        Text(
            text = stringResource(R.string.retranscribe_text),
        )
    }

    /**
     * Row-scoped, so it fits a button-style slot beside the cancel label.
     */
    internal val transcribeAgainText: @Composable (RowScope.() -> Unit) = {

        Text(
            text = stringResource(R.string.transcribe_again),
        )
    }

    internal val retranscribeCancelText: @Composable (RowScope.() -> Unit) = {

        Text(
            text = stringResource(R.string.cancel),
        )
    }
}
