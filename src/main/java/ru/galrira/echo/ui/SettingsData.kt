/*
 * Builds the data settings screen, which covers audio import, text and Markdown export, zip backup
 * and restore, and an app-lock switch. Each action row launches a system document picker through
 * an activity-result launcher registered at the top. The picker's result is handed to Transfer.
 * The single-URI pickers drop a null URI, which is what a cancelled picker returns. Backup goes
 * through a dialog first, where the user sets includeAudio, and the backup launcher's callback
 * reads that flag once the target file is chosen. All suggested file names share one date stamp.
 */
package ru.galrira.echo.ui

import android.text.format.DateFormat
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Date
import ru.galrira.echo.AppLock
import ru.galrira.echo.EchoApp
import ru.galrira.echo.R
import ru.galrira.echo.data.Transfer
import ru.galrira.echo.ui.theme.EchoTheme

@Composable
fun SettingsDataScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val app = EchoApp.from(context)
    // The switch's checked state comes from this stored setting, not from a local toggle. So when
    // enabling is refused below, the switch simply stays off.
    val appLock by app.settings.appLock.collectAsStateWithLifecycle()
    var showBackupDialog by remember { mutableStateOf(false) }
    // This is held with remember only, so it starts as true again whenever the screen re-enters
    // composition. The callback in backupLauncher reads it at the moment the picker returns, after
    // the dialog has set it.
    var includeAudio by remember { mutableStateOf(true) }
    // The date is computed once and kept by remember in a year-month-day pattern. All exports and
    // backups made from this screen visit therefore get the same stamp in names like
    // echo-<date>.txt.
    val today = remember { DateFormat.format("yyyy-MM-dd", Date()).toString() }

    // OpenMultipleDocuments yields a list, which is empty when the picker is cancelled, and that
    // list is passed on as is.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> Transfer.importAudio(context, uris) }

    // The string passed to launch for a CreateDocument contract is only the suggested file name.
    // The user can rename it, and the callback receives the URI they actually chose.
    val exportTxtLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { uri -> if (uri != null) Transfer.exportText(context, uri, markdown = false) }

    val exportMdLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/markdown")
    ) { uri -> if (uri != null) Transfer.exportText(context, uri, markdown = true) }

    // The zip is written only after the user has confirmed in the dialog and picked a location.
    // includeAudio decides whether audio goes into the archive.
    val backupLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri -> if (uri != null) Transfer.backup(context, uri, includeAudio) }

    val restoreLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) Transfer.restore(context, uri) }

    SettingsPage(title = stringResource(R.string.settings_data), onBack = onBack) {
        // Импорт
        SectionLabel(stringResource(R.string.data_import))
        OptionGroup {
            // Besides audio types, the filter also offers video files and Ogg containers for
            // import.
            ActionRow(
                label = stringResource(R.string.import_audio),
                description = stringResource(R.string.import_audio_desc)
            ) { importLauncher.launch(arrayOf("audio/*", "video/*", "application/ogg")) }
        }

        // Экспорт текста
        SectionLabel(stringResource(R.string.data_export))
        OptionGroup {
            ActionRow(
                label = stringResource(R.string.export_txt),
                description = stringResource(R.string.export_txt_desc)
            ) { exportTxtLauncher.launch("echo-$today.txt") }
            ActionRow(
                label = stringResource(R.string.export_md),
                description = stringResource(R.string.export_md_desc)
            ) { exportMdLauncher.launch("echo-$today.md") }
        }

        // Полная копия
        SectionLabel(stringResource(R.string.data_backup))
        OptionGroup {
            // This row does not open a picker directly. It only shows the dialog below, whose
            // confirm button launches backupLauncher.
            ActionRow(
                label = stringResource(R.string.backup_create),
                description = stringResource(R.string.backup_create_desc)
            ) { showBackupDialog = true }
            ActionRow(
                label = stringResource(R.string.backup_restore),
                description = stringResource(R.string.backup_restore_desc)
            ) { restoreLauncher.launch(arrayOf("application/zip", "application/octet-stream")) }
        }
        Hint(stringResource(R.string.backup_note))

        // Защита приложения
        SectionLabel(stringResource(R.string.data_protection))
        OptionGroup {
            SwitchRow(
                title = stringResource(R.string.app_lock),
                description = stringResource(R.string.app_lock_desc),
                checked = appLock
            ) { enabled ->
                if (enabled && !AppLock.available(context)) {
                    Toast.makeText(context, R.string.app_lock_no_screenlock, Toast.LENGTH_LONG).show()
                } else {
                    app.settings.setAppLock(enabled)
                }
            }
        }
    }

    if (showBackupDialog) {
        // The confirm action closes the dialog before launching the backup picker, so the dialog
        // is not left open behind the system picker.
        AlertDialog(
            onDismissRequest = { showBackupDialog = false },
            title = ComposableSingletonsSettingsData.backupTitle,
            text = {
                Column {
                    // The whole row takes the tap, and the RadioButton has a null onClick, so it
                    // only displays the choice. This row selects backup with audio.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { includeAudio = true }
                            .padding(vertical = 8.dp)
                    ) {
                        RadioButton(selected = includeAudio, onClick = null)
                        Text(stringResource(R.string.backup_with_audio), Modifier.padding(start = 12.dp))
                    }
                    // This row is the mirror of the one above: a tap sets includeAudio to false
                    // for a text-only backup.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { includeAudio = false }
                            .padding(vertical = 8.dp)
                    ) {
                        RadioButton(selected = !includeAudio, onClick = null)
                        Text(stringResource(R.string.backup_text_only), Modifier.padding(start = 12.dp))
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showBackupDialog = false
                    backupLauncher.launch("echo-$today.zip")
                }, content = ComposableSingletonsSettingsData.backupContinueText)
            },
            dismissButton = {
                TextButton(onClick = { showBackupDialog = false }, content = ComposableSingletonsSettingsData.backupCancelText)
            }
        )
    }
}

@Composable
private fun ActionRow(label: String, description: String, onClick: () -> Unit) {
    // clickable comes before padding, so the tap area and ripple include the padded margin, not
    // just the two text lines.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Text(label, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
        Text(description, style = MaterialTheme.typography.bodySmall, color = EchoTheme.colors.textSecondary)
    }
}
