/*
 * Renders the settings list: four titled groups of rows, each opening another settings screen,
 * filtered by the search field on every recomposition. Typing updates `query`, which rebuilds
 * `shown`. While the query is blank, a reset row and the version hint are added below the groups.
 * The reset row only raises `confirmReset`. Confirming the dialog calls `settings.resetAll()` and,
 * if an interface language had been set, recreates the hosting activity. `SettingsItemRow` draws
 * each row, including the reset row.
 */
package ru.galrira.echo.ui

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Rule
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Gesture
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.galrira.echo.EchoApp
import ru.galrira.echo.R
import ru.galrira.echo.ui.theme.EchoTheme

/**
 * Настройки: группы строк, ведущих на экраны настроек, поиск по названиям строк,
 * сброс настроек и версия приложения.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onRecognition: () -> Unit,
    onAppearance: () -> Unit,
    onGestures: () -> Unit,
    onFolders: () -> Unit,
    onRules: () -> Unit,
    onLanguage: () -> Unit,
    onStorage: () -> Unit,
    onTrash: () -> Unit,
    onData: () -> Unit,
    onPrivacy: () -> Unit,
    onTerms: () -> Unit,
    onLicenses: () -> Unit,
) {
    val context = LocalContext.current
    // The same settings object is read before the reset and reset on confirm. `context` is kept
    // for the version lookup and for finding the activity to recreate.
    val settings = EchoApp.from(context).settings
    // `rememberSaveable` keeps the search text across activity recreation, such as a rotation or
    // the recreate after a reset.
    var query by rememberSaveable { mutableStateOf("") }
    // Plain `remember`, so an open reset dialog is not restored after the activity is recreated.
    var confirmReset by remember { mutableStateOf(false) }

    // Group title + its rows, in the order shown.
    val groups = listOf(
        stringResource(R.string.settings_group_notes) to listOf(
            SettingsItem(Icons.Filled.Mic, Color(0xFF4C8DF6), stringResource(R.string.settings_recognition), onRecognition),
            SettingsItem(Icons.Filled.Folder, Color(0xFFF5A524), stringResource(R.string.settings_folders), onFolders),
            SettingsItem(Icons.AutoMirrored.Filled.Rule, Color(0xFF17C964), stringResource(R.string.settings_rules), onRules),
            SettingsItem(Icons.Filled.Gesture, Color(0xFF9353D3), stringResource(R.string.settings_gestures), onGestures),
        ),
        stringResource(R.string.settings_group_look) to listOf(
            SettingsItem(Icons.Filled.Palette, Color(0xFFF31260), stringResource(R.string.settings_appearance), onAppearance),
            SettingsItem(Icons.Filled.Language, Color(0xFF06B7DB), stringResource(R.string.settings_language), onLanguage),
        ),
        stringResource(R.string.settings_group_data) to listOf(
            SettingsItem(Icons.Filled.Storage, Color(0xFF7E868C), stringResource(R.string.settings_storage_title), onStorage),
            SettingsItem(Icons.Filled.Delete, TrashRed, stringResource(R.string.trash_title), onTrash),
            SettingsItem(Icons.Filled.SaveAlt, Color(0xFF4C8DF6), stringResource(R.string.settings_data), onData),
        ),
        stringResource(R.string.settings_group_about) to listOf(
            SettingsItem(Icons.Filled.PrivacyTip, Color(0xFF7E868C), stringResource(R.string.privacy_title), onPrivacy),
            SettingsItem(Icons.Filled.Description, Color(0xFF7E868C), stringResource(R.string.terms_title), onTerms),
            SettingsItem(Icons.Filled.Code, Color(0xFF7E868C), stringResource(R.string.licenses_title), onLicenses),
        ),
    )
    // A blank query shows everything; otherwise only rows whose label contains it, and only the
    // groups that keep at least one row.
    val shown = groups
        .map { (title, items) -> title to items.filter { query.isBlank() || it.label.contains(query.trim(), ignoreCase = true) } }
        .filter { it.second.isNotEmpty() }
    // `remember` has no keys, so the package lookup runs once while this screen stays in
    // composition. A failed lookup becomes null through `runCatching`, and `orEmpty` turns a null
    // `versionName` into an empty string for the hint.
    val version = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty()
    }

    // The search field, the groups, the reset row and the hint are all passed as the page's
    // content, below its title and back action.
    SettingsPage(stringResource(R.string.settings), onBack) {
        // Each keystroke is stored in `query` as typed. The blank check and the trimmed match in
        // the filter above both read it on the next recomposition.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text(stringResource(R.string.settings_search_hint)) },
            leadingIcon = { Icon(Icons.Filled.Search, null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        )
        // This is only reachable with a non-blank query. For example, "xyz" matches no label, so
        // every group is dropped, and the message shows above the still-visible search field.
        if (shown.isEmpty()) {
            Text(
                stringResource(R.string.settings_nothing_found),
                style = MaterialTheme.typography.bodyLarge,
                color = EchoTheme.colors.textSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
            )
        }
        // Groups keep the order of `groups`, and rows keep their order within a group, because
        // filtering only removes entries.
        shown.forEach { (title, items) ->
            SectionLabel(title)
            OptionGroup {
                items.forEach { SettingsItemRow(it) }
            }
        }
        // Reset and version belong to no group, so the search leaves them out.
        if (query.isBlank()) {
            // The reset row reuses `SettingsItemRow`, but its click only opens the dialog; nothing
            // is reset until the dialog's confirm button.
            OptionGroup {
                SettingsItemRow(
                    SettingsItem(Icons.Filled.RestartAlt, TrashRed, stringResource(R.string.settings_reset)) { confirmReset = true },
                )
            }
            // If the version lookup failed, the resource is formatted with an empty string.
            Hint(stringResource(R.string.settings_version, version))
        }
    }

    // The dialog sits outside the page content, so it shows whether or not a search is active.
    // Dismissing it or pressing cancel only clears the flag.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text(stringResource(R.string.settings_reset_title)) },
            text = { Text(stringResource(R.string.settings_reset_text)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    // The reset clears the interface language; only then the activity is recreated
                    // so the system language applies again.
                    val hadLanguage = settings.appLanguage.value != null
                    settings.resetAll()
                    if (hadLanguage) {
                        // `hadLanguage` is read before `resetAll()`, since afterwards
                        // `appLanguage` no longer shows whether a language was set. The loop
                        // unwraps `ContextWrapper` layers until it reaches an `Activity`. If it
                        // reaches a context that is neither, the safe cast yields null and nothing
                        // is recreated.
                        var base = context
                        while (base is ContextWrapper && base !is Activity) base = base.baseContext
                        (base as? Activity)?.recreate()
                    }
                }) { Text(stringResource(R.string.settings_reset), color = TrashRed) }
            },
            dismissButton = {
                TextButton(onClick = { confirmReset = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/**
 * One full-width clickable row: a tinted icon, the label taking the free width, and a trailing
 * arrow.
 */
@Composable
private fun SettingsItemRow(item: SettingsItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = item.onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icons have a null content description, so only the label describes the row.
        Icon(item.icon, null, tint = item.color)
        // `weight(1f)` gives the label all leftover width, which pushes the arrow to the row's end
        // edge.
        Text(
            item.label,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f).padding(start = 14.dp),
        )
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = EchoTheme.colors.textSecondary)
    }
}
