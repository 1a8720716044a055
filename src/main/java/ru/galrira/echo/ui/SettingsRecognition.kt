package ru.galrira.echo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.galrira.echo.EchoApp
import ru.galrira.echo.R
import ru.galrira.echo.audio.Player
import ru.galrira.echo.data.NoteStatus
import ru.galrira.echo.stt.Catalog
import ru.galrira.echo.stt.DownloadState
import ru.galrira.echo.stt.ModelStore
import ru.galrira.echo.stt.SpeechModel
import ru.galrira.echo.stt.Transcriber
import ru.galrira.echo.ui.theme.EchoTheme

/** Speech recognition — language, on-device models, automatic transcription. */
@Composable
fun SettingsRecognitionScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The app object supplies both the settings flows and the chooseLanguage call used by the
    // language dialog below.
    val app = EchoApp.from(context)
    val settings = app.settings
    val language by settings.language.collectAsStateWithLifecycle()
    val modelId by settings.modelId.collectAsStateWithLifecycle()
    val autoTranscribe by settings.autoTranscribe.collectAsStateWithLifecycle()
    val installed by ModelStore.installed.collectAsStateWithLifecycle()
    val download by ModelStore.download.collectAsStateWithLifecycle()
    // A null language setting means no explicit choice, so the screen falls back to the device
    // language for both the model list and the recommendation.
    val lang = language ?: Catalog.deviceLanguage()
    // Keyed on lang, so the recommended model is only looked up again when the effective language
    // changes, not on every recomposition.
    val recommended = remember(lang) { ModelStore.recommended(lang) }

    var showLanguageDialog by remember { mutableStateOf(false) }
    // Holds the model whose deletion awaits confirmation; a non-null value is what makes the
    // delete dialog below appear, and every dialog button resets it to null.
    var pendingDelete by remember { mutableStateOf<SpeechModel?>(null) }

    SettingsPage(stringResource(R.string.settings_recognition), onBack) {
        SectionLabel(stringResource(R.string.speech_language))
        OptionGroup {
            ValueRow(stringResource(R.string.speech_language), Catalog.languageName(lang)) {
                showLanguageDialog = true
            }
        }

        SectionLabel(stringResource(R.string.settings_model))
        OptionGroup {
            // ModelStore.download is a single value, so at most one download is tracked; each row
            // gets it only when its modelId matches, and every other row receives null and shows
            // no progress.
            for (model in Catalog.modelsFor(lang)) {
                // Choosing a model stores its id and then calls Transcriber.enqueuePending, so the
                // choice is followed at once by a call to enqueue pending work.
                ModelRow(
                    model = model,
                    installed = model.id in installed,
                    selected = model.id == modelId,
                    recommended = model.id == recommended?.id,
                    download = download?.takeIf { it.modelId == model.id },
                    onSelect = {
                        settings.setModelId(model.id)
                        Transcriber.enqueuePending()
                    },
                    onDownload = { ModelStore.start(model) },
                    onDelete = { pendingDelete = model },
                )
            }
        }
        Hint(stringResource(R.string.offline_note))

        SectionLabel(stringResource(R.string.settings_notes))
        OptionGroup {
            SwitchRow(
                stringResource(R.string.settings_auto),
                stringResource(R.string.settings_auto_desc),
                autoTranscribe,
            ) {
                // Turning the switch off only stores the setting; turning it on also enqueues
                // pending transcriptions.
                settings.setAutoTranscribe(it)
                if (it) Transcriber.enqueuePending()
            }
        }
    }

    if (showLanguageDialog) {
        LanguageDialog(
            selected = lang,
            onSelect = { app.chooseLanguage(it) },
            onDismiss = { showLanguageDialog = false },
        )
    }
    // The dialog text names the model through its string resource; confirming deletes it in
    // ModelStore, and any dismissal just clears pendingDelete.
    pendingDelete?.let { model ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = { ModelStore.delete(model); pendingDelete = null }, content = modelDeleteButtonLabel)
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }, content = modelCancelButtonLabel)
            },
            title = modelDeleteTitle,
            text = { Text(stringResource(R.string.model_delete_text, stringResource(model.nameRes))) },
        )
    }
}

/**
 * Draws one model as a radio-style row whose trailing action depends on state: installed models
 * offer delete, models neither installed nor downloading offer download, and a model that is
 * downloading shows a progress line instead of a button.
 */
@Composable
private fun ModelRow(
    model: SpeechModel,
    installed: Boolean,
    selected: Boolean,
    recommended: Boolean,
    download: DownloadState?,
    onSelect: () -> Unit,
    onDownload: () -> Unit,
    onDelete: () -> Unit,
) {
    val context = LocalContext.current
    // The whole row is the click target, but only for installed models, so a model must be
    // downloaded before it can be selected.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = installed, onClick = onSelect)
            .padding(horizontal = 4.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // onClick is null so taps go to the row's clickable; the radio shows selected only
            // when the model is also installed, so a stored modelId for a deleted model leaves
            // every radio empty.
            RadioButton(
                selected = installed && selected,
                onClick = null,
                modifier = Modifier.padding(10.dp),
                enabled = installed,
            )
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(model.nameRes),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    stringResource(model.descRes),
                    style = MaterialTheme.typography.bodySmall,
                    color = EchoTheme.colors.textSecondary,
                )
                // A recommended model gets its size wrapped in the recommendation string and drawn
                // in the primary colour; other models show only the formatted size in secondary
                // text.
                Text(
                    if (recommended) {
                        stringResource(R.string.model_recommended, formatSize(context, model.sizeBytes))
                    } else {
                        formatSize(context, model.sizeBytes)
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = if (recommended) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        EchoTheme.colors.textSecondary
                    },
                )
            }
            when {
                // The when has no else: a model that is not installed while its download is
                // running shows no trailing button.
                installed -> IconButton(onClick = onDelete, content = deleteIcon)
                download == null -> IconButton(onClick = onDownload, content = downloadIcon)
            }
        }
        // Progress sits under the text, padded from the start so it does not begin under the radio
        // button.
        download?.let { DownloadProgress(model, it, Modifier.padding(start = 44.dp, top = 4.dp, end = 10.dp)) }
    }
}

// ── Storage ───────────────────────────────────────────────────────────────────

/** Where the app's disk space goes, whether to keep audio, and dropping audio of transcribed notes. */
@Composable
fun SettingsStorageScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val app = EchoApp.from(context)
    val keepAudio by app.settings.keepAudio.collectAsStateWithLifecycle()
    val notes by app.notes.notes.collectAsStateWithLifecycle()
    // partition puts notes with a non-null deletedAt in the first list, so trashed holds notes in
    // the trash and live holds the rest.
    val (trashed, live) = remember(notes) { notes.partition { it.deletedAt != null } }
    // Sizes are summed by note id and recomputed only when the note lists change, since each
    // remember is keyed on its list.
    val liveAudio = remember(live) { app.notes.audioBytes(live.map { it.id }) }
    val trashAudio = remember(trashed) { app.notes.audioBytes(trashed.map { it.id }) }
    // Only live notes that have audio, are DONE and have non-blank text count as droppable; for
    // example a DONE note with audio but blank text, or a note without audio, is left out.
    val transcribedAudio = remember(live) {
        live.filter { it.hasAudio && it.status == NoteStatus.DONE && it.text.isNotBlank() }
    }
    // Feeds both the size shown on the drop row and the byte figure in the confirm dialog.
    val transcribedBytes = remember(transcribedAudio) {
        app.notes.audioBytes(transcribedAudio.map { it.id })
    }
    var confirmDrop by remember { mutableStateOf(false) }

    SettingsPage(stringResource(R.string.settings_storage_title), onBack) {
        SectionLabel(stringResource(R.string.settings_storage_used))
        OptionGroup {
            InfoRow(
                stringResource(R.string.settings_notes),
                stringResource(R.string.storage_count_size, live.size, formatSize(context, liveAudio)),
            )
            InfoRow(
                stringResource(R.string.trash_title),
                stringResource(R.string.storage_count_size, trashed.size, formatSize(context, trashAudio)),
            )
        }
        Hint(stringResource(R.string.settings_storage_note))

        SectionLabel(stringResource(R.string.settings_notes))
        OptionGroup {
            SwitchRow(
                stringResource(R.string.settings_keep_audio),
                stringResource(R.string.settings_keep_audio_desc),
                keepAudio,
            ) { app.settings.setKeepAudio(it) }
        }
        OptionGroup {
            ValueRow(stringResource(R.string.drop_all_audio), formatSize(context, transcribedBytes)) {
                // With no droppable notes the tap does nothing, so the dialog never opens to drop
                // zero files.
                if (transcribedAudio.isNotEmpty()) confirmDrop = true
            }
        }
        Hint(stringResource(R.string.drop_all_audio_desc))
    }

    // The confirm action closes the dialog, stops the Player and then calls dropTranscribedAudio;
    // the text shows how many notes are affected and their total size.
    if (confirmDrop) {
        AlertDialog(
            onDismissRequest = { confirmDrop = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDrop = false
                    Player.stop()
                    app.notes.dropTranscribedAudio()
                }, content = dropDeleteButtonLabel)
            },
            dismissButton = { TextButton(onClick = { confirmDrop = false }, content = dropCancelButtonLabel) },
            title = dropAllAudioText,
            text = {
                Text(
                    stringResource(
                        R.string.drop_all_audio_confirm,
                        transcribedAudio.size,
                        formatSize(context, transcribedBytes),
                    ),
                )
            },
        )
    }
}
