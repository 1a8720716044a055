/*
 * Shows a settings dialog that edits one folder's name, wallpaper and icon. When no folder id is
 * given, it edits the app-wide wallpaper and icon defaults instead. The draft values live in local
 * Compose state, seeded from the folder list or from the settings flows. Nothing is written back
 * until the confirm button runs, which sends the drafts either to the settings store or to the
 * notes store's folder update. Tapping a section row records which picker is open, and a second
 * dialog then shows the wallpaper grid or the icon grid; a choice updates the draft and closes
 * that picker.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AllInbox
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Wallpaper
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.galrira.echo.EchoApp
import ru.galrira.echo.R
import ru.galrira.echo.data.CUSTOM_WALLPAPER_BASE
import ru.galrira.echo.data.WALLPAPER_NONE
import ru.galrira.echo.ui.theme.EchoTheme
import ru.galrira.echo.ui.wallpaper.CustomWallpapers
import ru.galrira.echo.ui.wallpaper.WallpaperThumbnail
import ru.galrira.echo.ui.wallpaper.Wallpapers

/**
 * Upper bound on the folder name length, applied in the text field's change handler, so pasting 30
 * characters keeps only the first 24.
 */
private const val MAX_FOLDER_NAME = 24

/**
 * Edits the folder whose id is folderId, or the all-notes defaults when folderId is null.
 * onDismiss runs after a save as well as on cancel or a tap outside the dialog.
 */
@Composable
fun FolderSettingsDialog(folderId: String?, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val app = EchoApp.from(ctx)
    val folders by app.notes.folders.collectAsStateWithLifecycle()
    // If no folder in the current list matches the id, folder is null and the name, wallpaper and
    // icon drafts start empty or null.
    val folder = folders.firstOrNull { it.id == folderId }
    val globalDefault by app.settings.allWallpaper.collectAsStateWithLifecycle()
    val allIconDefault by app.settings.allIcon.collectAsStateWithLifecycle()
    // Each draft is remembered once, so later emissions of the folder list or settings do not
    // overwrite what the user has typed or picked; the drafts keep the values seen at first
    // composition.
    var name by remember { mutableStateOf(folder?.name.orEmpty()) }
    var wallpaper by remember {
        // A null wallpaper draft is what WallpaperPicker shows as the default choice, distinct
        // from WALLPAPER_NONE.
        mutableStateOf<Int?>(if (folderId == null) globalDefault else folder?.wallpaper)
    }
    var icon by remember {
        mutableStateOf<String?>(if (folderId == null) allIconDefault else folder?.icon)
    }
    var picking by remember { mutableStateOf<Pick?>(null) }

    // Only a real folder needs a non-blank name, since the all-notes defaults have no name field;
    // for a folder named "   ", Save is disabled.
    val canSave = folderId == null || name.isNotBlank()
    // A null folderId means the "all notes" pseudo-folder
    val defaultIcon = if (folderId == null) Icons.Filled.AllInbox else Icons.Filled.Folder

    // The picker dialog is composed on top of the main dialog while picking is non-null.
    // Dismissing it or pressing close only resets picking and leaves the drafts unchanged.
    picking?.let { which ->
        AlertDialog(
            onDismissRequest = { picking = null },
            confirmButton = { TextButton(onClick = { picking = null }, content = ComposableSingletonsFolderSettings.pickerCloseText) },
            title = { Text(stringResource(if (which == Pick.WALLPAPER) R.string.folder_wallpaper else R.string.folder_icon)) },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 460.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    if (which == Pick.WALLPAPER) {
                        // onPick both stores the choice and clears picking, so a single tap
                        // returns to the main dialog.
                        WallpaperPicker(current = wallpaper,
                            onPick = { wallpaper = it; picking = null }
                        )
                    } else {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Tapping the icon that is already chosen clears the draft to null,
                            // which makes the main dialog fall back to its default icon. Tapping
                            // any other icon stores its key. Both taps close the picker.
                            FolderIcons.all.forEach { (key, vector) ->
                                val chosen = icon == key
                                Box(
                                    modifier = Modifier
                                        .size(46.dp)
                                        .clip(RoundedCornerShape(12.dp))
                                        .border(
                                            width = if (chosen) 2.dp else 1.dp,
                                            color = if (chosen) MaterialTheme.colorScheme.primary
                                            else EchoTheme.colors.divider,
                                            shape = RoundedCornerShape(12.dp)
                                        )
                                        .clickable { icon = if (chosen) null else key; picking = null },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(vector, null,
                                        tint = if (chosen) MaterialTheme.colorScheme.primary
                                        else EchoTheme.colors.textSecondary
                                    )
                                }
                            }
                        }
                    }
                }
            }
        )
    }

    // The main dialog stays composed underneath while a picker is open, and its section rows read
    // the same drafts the pickers write.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = canSave,
                onClick = {
                    if (folderId == null) {
                        // For the all-notes defaults, only wallpaper and icon are saved; the name
                        // draft is not used.
                        app.settings.setAllWallpaper(wallpaper)
                        app.settings.setAllIcon(icon)
                    } else {
                        // The name passed here is already capped at MAX_FOLDER_NAME, but it is not
                        // trimmed, so leading or trailing spaces are kept.
                        app.notes.updateFolder(folderId, name, wallpaper, icon)
                    }
                    onDismiss()
                },
                content = ComposableSingletonsFolderSettings.saveText,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsFolderSettings.cancelText)
        },
        title = ComposableSingletonsFolderSettings.settingsTitle,
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The name field appears only for a real folder, matching the canSave rule above.
                if (folderId != null) {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it.take(MAX_FOLDER_NAME) },
                        label = ComposableSingletonsFolderSettings.nameLabel,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                SectionButton(Icons.Filled.Wallpaper, stringResource(R.string.folder_wallpaper)) { picking = Pick.WALLPAPER }
                // A null icon draft shows defaultIcon. A key is looked up with defaultIcon passed
                // as the fallback, and a null result also falls back to defaultIcon.
                val iconVector = icon?.let { FolderIcons.byKey(it, defaultIcon) } ?: defaultIcon

                SectionButton(iconVector, stringResource(R.string.folder_icon)) { picking = Pick.ICON }
            }
        }
    )
}

/**
 * Lays out every wallpaper choice as a tile. Both current and the value given to onPick use one
 * encoding: null for default, WALLPAPER_NONE for no wallpaper, a built-in index, or a custom id.
 */
@Composable
fun WallpaperPicker(current: Int?, onPick: (Int?) -> Unit) {
    // customs holds slot numbers, not wallpaper ids; each slot is turned into an id below.
    val customs by CustomWallpapers.ids.collectAsStateWithLifecycle()
    var pendingDelete by remember { mutableStateOf<Int?>(null) }
    // The id reported by the add-wallpaper flow goes straight to onPick, so a newly added
    // wallpaper becomes the selection.
    val openPicker = rememberWallpaperPicker { newId -> onPick(newId) }
    // A long press on a custom tile sets pendingDelete, which shows the delete dialog for that id;
    // the dialog's callback clears pendingDelete again.
    pendingDelete?.let { DeleteWallpaperDialog(it) { pendingDelete = null } }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        WallpaperChoice(selected = current == null, label = stringResource(R.string.folder_wallpaper_default),
            onClick = { onPick(null) }, content = ComposableSingletonsFolderSettings.defaultWallpaperIcon)
        WallpaperChoice(selected = current == WALLPAPER_NONE, label = stringResource(R.string.folder_wallpaper_none),
            onClick = { onPick(WALLPAPER_NONE) }, content = ComposableSingletonsFolderSettings.noWallpaperSwatch)
        // Built-in wallpapers are identified by their position in Wallpapers.ALL, so the first one
        // is 0.
        Wallpapers.ALL.indices.forEach { index ->
            WallpaperChoice(selected = current == index,
                label = null,
                onClick = { onPick(index) }
            ) { WallpaperThumbnail(index, Modifier.fillMaxSize()) }
        }
        // Only custom tiles get a long-press action, so built-in, default and none tiles cannot be
        // deleted from here.
        customs.forEach { slot ->
            // Custom wallpaper ids are offset by 1000 from their slot
            val id = slot + CUSTOM_WALLPAPER_BASE
            // For example, slot 2 yields id CUSTOM_WALLPAPER_BASE + 2, and that id is used both
            // for selection and for deletion.
            WallpaperChoice(selected = current == id,
                label = null,
                onClick = { onPick(id) },
                onLongClick = { pendingDelete = id }
            ) { WallpaperThumbnail(id, Modifier.fillMaxSize()) }
        }
        // The add tile is never marked selected, because it opens the picker rather than standing
        // for a wallpaper.
        WallpaperChoice(selected = false,
            label = stringResource(R.string.wallpaper_add),
            onClick = openPicker,
            content = ComposableSingletonsFolderSettings.addWallpaperIcon
        )
    }
}

/**
 * Draws one 72dp square tile. A label, when present, gets 40dp of extra height, which keeps
 * labelled tiles a fixed size for up to two label lines.
 */
@Composable
private fun WallpaperChoice(
    selected: Boolean,
    label: String?,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    Column(
        modifier = Modifier.size(72.dp, if (label != null) 112.dp else 72.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The selected tile gets a 2dp primary-colour border and the others a 1dp divider border.
        // With a null onLongClick, a long press has no extra action.
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(14.dp))
                .border(
                    width = if (selected) 2.dp else 1.dp,
                    color = if (selected) MaterialTheme.colorScheme.primary else EchoTheme.colors.divider,
                    shape = RoundedCornerShape(14.dp)
                )
                .combinedClickable(onClick = onClick, onLongClick = onLongClick),
            contentAlignment = Alignment.Center
        ) { content() }
        // The label follows the selection colour, so the default and none choices show their state
        // in both border and text.
        if (label != null) {
            Text(
                label,
                modifier = Modifier.padding(top = 2.dp),
                color = if (selected) MaterialTheme.colorScheme.primary else EchoTheme.colors.textSecondary,
                textAlign = TextAlign.Center,
                maxLines = 2,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Draws a full-width bordered row that opens a picker; it is used for both the wallpaper and the
 * icon sections.
 */
@Composable
private fun SectionButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, EchoTheme.colors.divider, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The icon passed in is the resolved draft icon for the icon section, so the row previews
        // the current choice.
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Says which picker is open; a null value of picking means neither is shown.
 */
private enum class Pick { WALLPAPER, ICON }
