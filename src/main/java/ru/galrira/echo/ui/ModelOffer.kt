/*
 * Renders a card offering to download a speech recognition model and, once a download state is
 * passed in, that download's progress or failure. ModelOffer branches on whether download is null:
 * null shows the download and dismiss buttons, and anything else hands the model and state to
 * DownloadProgress. DownloadProgress then branches on state.error. With no error it shows a
 * progress bar, byte counts and a cancel button; otherwise it shows an error message with retry
 * and cancel. Both composables only display the state they receive and forward clicks to
 * ModelStore and settings.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.galrira.echo.EchoApp
import ru.galrira.echo.R
import ru.galrira.echo.stt.DownloadError
import ru.galrira.echo.stt.DownloadState
import ru.galrira.echo.stt.ModelStore
import ru.galrira.echo.stt.SpeechModel
import ru.galrira.echo.ui.theme.EchoTheme

/**
 * Карточка-предложение скачать модель распознавания над списком записей; пока идёт загрузка
 * (download != null) — её прогресс.
 */
@Composable
internal fun ModelOffer(
    model: SpeechModel,
    download: DownloadState?,
    modifier: Modifier = Modifier,
) {
    // Settings are fetched from the application during composition so the dismiss click can write
    // to them without taking settings as a parameter.
    val settings = EchoApp.from(LocalContext.current).settings
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(EchoTheme.colors.bubble)
            .padding(16.dp),
    ) {
        Text(
            text = stringResource(R.string.offer_title),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = stringResource(R.string.offer_text),
            modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
            color = EchoTheme.colors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Any non-null state, including one carrying an error, replaces the offer buttons, so
        // after a failure the retry is offered by DownloadProgress rather than by the original
        // download button.
        if (download != null) {
            DownloadProgress(model, download)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { ModelStore.start(model) }, content = downloadButtonText)
                // «Не сейчас» прячет карточку насовсем; скачать можно и из настроек.
                TextButton(onClick = { settings.setHintDismissed(true) }, content = notNowButtonText)
            }
        }
    }
}

/**
 * Прогресс загрузки STT-модели или ошибка с повтором.
 */
@Composable
internal fun DownloadProgress(
    model: SpeechModel,
    state: DownloadState,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    Column(modifier = modifier.fillMaxWidth()) {
        // A null error is treated as a running download, and any non-null error replaces the bar
        // and byte counts entirely.
        if (state.error == null) {
            // Passing fraction as a lambda lets the indicator read the current value when it
            // draws.
            LinearProgressIndicator(
                progress = { state.fraction },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // doneBytes and totalBytes fill the two placeholders of download_progress in that
                // order, and both go through formatSize with the same context. The 14 dp top
                // padding shifts the text down inside a Top-aligned row that it shares with the
                // cancel button.
                Text(
                    text = stringResource(
                        R.string.download_progress,
                        formatSize(context, state.doneBytes),
                        formatSize(context, state.totalBytes),
                    ),
                    modifier = Modifier.padding(top = 14.dp),
                    color = EchoTheme.colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = { ModelStore.cancel() }) {
                    Text(stringResource(R.string.cancel))
                }
            }
        } else {
            Text(
                text = stringResource(
                    if (state.error == DownloadError.NO_SPACE) {
                        R.string.download_error_space
                    } else {
                        R.string.download_error_network
                    },
                ),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                modifier = Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Retry calls the same ModelStore.start with the same model as the offer's
                // download button. Cancel stays available in the error state as well.
                Button(onClick = { ModelStore.start(model) }) {
                    Text(stringResource(R.string.download_retry))
                }
                TextButton(onClick = { ModelStore.cancel() }) {
                    Text(stringResource(R.string.cancel))
                }
            }
        }
    }
}
