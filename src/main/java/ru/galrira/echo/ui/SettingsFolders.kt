/*
 * Shows the folder list in settings, with the "All" entry among the folders. Each row shows its
 * note count and opens that entry's settings when tapped. Rows follow the tab order from
 * tabOrder(folders, allPosition); a long-press drag moves one row. During the drag the screen
 * draws from a local copy that the gesture handler rearranges by swapping neighbours. On drop, the
 * folder ids go to reorderFolders and the index of the "All" entry goes to setAllPosition. Three
 * pieces of state choose which dialog is open: create, folder settings or delete confirmation.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AllInbox
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.galrira.echo.EchoApp
import ru.galrira.echo.R
import ru.galrira.echo.data.Folder
import ru.galrira.echo.ui.theme.EchoTheme
import kotlin.math.roundToInt

/** Высота строки папки в списке; по ней же считается сдвиг при перетаскивании. */
private val FolderRowHeight = 64.dp

/**
 * Screen state comes from the app's notes and settings flows. Notes are observed only to compute
 * the per-row counts, and onBack is handed to SettingsPage.
 */
@Composable
fun SettingsFoldersScreen(onBack: () -> Unit) {
    val app = EchoApp.from(LocalContext.current)
    val settings = app.settings
    val haptic = LocalHapticFeedback.current
    val folders by app.notes.folders.collectAsStateWithLifecycle()
    val notes by app.notes.notes.collectAsStateWithLifecycle()
    val allPosition by settings.allPosition.collectAsStateWithLifecycle()
    val allIcon by settings.allIcon.collectAsStateWithLifecycle()

    // Wrapping the id in FolderRef lets null mean "no dialog", while FolderRef(null) still opens
    // the settings dialog for the "All" entry.
    var folderSettingsRef by remember { mutableStateOf<FolderRef?>(null) }
    var showNew by remember { mutableStateOf(false) }
    // Holds the folder awaiting delete confirmation; non-null shows the AlertDialog below.
    var confirmDelete by remember { mutableStateOf<Folder?>(null) }

    // Строки стоят в порядке вкладок: tabOrder с учётом позиции «Все».
    // id==null — это «Все».
    val order = remember(folders, allPosition) { tabOrder(folders, allPosition) }

    // Список во время перетаскивания: по нему рисуется экран, а в `order`
    // остаётся то, что записано в настройках. Записывается он разом, в конце.
    val currentOrder by rememberUpdatedState(order)
    // Seeded once from order and overwritten with the latest order at every drag start, so stale
    // contents between drags are never shown.
    var local by remember { mutableStateOf(order) }
    // Switches `shown` between the in-progress local list and the persisted order.
    var dragging by remember { mutableStateOf(false) }
    var draggingId by remember { mutableStateOf<String?>(null) }
    // Vertical finger travel in pixels, measured from the dragged row's current slot rather than
    // its starting slot.
    var dragOffset by remember { mutableFloatStateOf(0f) }

    val density = LocalDensity.current
    // Pointer deltas arrive in pixels, so the row height is converted once to compare against
    // them.
    val rowPx = with(density) { FolderRowHeight.toPx() }
    val shown = if (dragging) local else order

    SettingsPage(stringResource(R.string.settings_folders), onBack) {
        OptionGroup {
            shown.forEach { id ->
                key(id ?: "all") {
                    // Null for the "All" row, and for any id no longer present in folders.
                    val folder = folders.find { it.id == id }
                    // "All" counts every note not in the trash; a folder row counts only
                    // non-deleted notes with that folderId.
                    val count = if (id == null) notes.count { it.deletedAt == null } else notes.count { it.folderId == id && it.deletedAt == null }
                    val isBeingDragged = dragging && draggingId == id

                    // Тянуть можно всю строку после долгого нажатия; обычный тап
                    // открывает параметры папки.
                    val onDragStart = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        // Берётся актуальный порядок, а не тот, что был при
                        // создании обработчика.
                        local = currentOrder
                        draggingId = id
                        dragOffset = 0f
                        dragging = true
                    }
                    // Used for both drag end and cancel, so a cancelled drag still saves the order
                    // reached so far. The dragging check makes a repeated call write nothing.
                    val onDrop = {
                        if (dragging) {
                            // «Все» тоже едет по этому списку; его позиция
                            // сохраняется отдельно.
                            app.notes.reorderFolders(local.filterNotNull())
                            // For example, local [a, null, b] saves folders [a, b] and puts "All"
                            // at position 1.
                            settings.setAllPosition(local.indexOf(null))
                        }
                        dragging = false
                        draggingId = null
                        dragOffset = 0f
                    }
                    // The handler reads local and dragOffset through state delegates, so it sees
                    // the current values without restarting. pointerInput is keyed by id, so the
                    // gesture restarts only for a different row.
                    val dragHandler = PointerInputEventHandler {
                    detectDragGesturesAfterLongPress(
                        onDragStart = { onDragStart() },
                        onDragEnd = onDrop,
                        onDragCancel = onDrop,
                        onDrag = { change, delta ->
                            change.consume()
                            dragOffset += delta.y
                            // Дотянули дальше половины соседней строки — меняемся
                            // с ней местами и вычитаем высоту строки из смещения.
                            // while, а не if: на быстром жесте палец может
                            // проскочить сразу через несколько строк.
                            var at = local.indexOf(id)
                            while (dragOffset > rowPx / 2 && at < local.lastIndex) {
                                // Worked example with rowPx 168 and dragOffset 300: 300 > 84 swaps
                                // and leaves 132, which is still over 84, so it swaps again and
                                // leaves -36. The row moves down two slots and stays offset 36px
                                // above its new slot.
                                local = local.swapped(at, at + 1)
                                dragOffset -= rowPx
                                at += 1
                            }
                            while (dragOffset < -rowPx / 2 && at > 0) {
                                // Mirror of the downward loop. At index 0 it stops swapping but
                                // keeps the offset, so the card still follows the finger past the
                                // top.
                                local = local.swapped(at, at - 1)
                                dragOffset += rowPx
                                at -= 1
                            }
                        },
                    )
                    }
                    // folder?.let makes onDelete null for "All", which hides its delete button. A
                    // missing folder falls back to an empty title and the default icon.
                    FolderRow(
                        title = if (id == null) stringResource(R.string.folder_all) else folder?.name.orEmpty(),
                        count = count,
                        isAll = id == null,
                        icon = FolderIcons.byKey(if (id == null) allIcon else folder?.icon, if (id == null) Icons.Filled.AllInbox else Icons.Filled.Folder),
                        dragging = isBeingDragged,
                        offset = if (isBeingDragged) dragOffset else 0f,
                        onClick = { folderSettingsRef = FolderRef(id) },
                        onDelete = folder?.let { { confirmDelete = it } },
                        modifier = Modifier.pointerInput(id, dragHandler),
                    )
                }
            }
            // Fixed last row that opens the create dialog; it is outside shown and cannot be
            // dragged.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { showNew = true }.padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.CreateNewFolder, null, tint = MaterialTheme.colorScheme.primary)
                Text(stringResource(R.string.folder_new), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(start = 14.dp))
            }
        }
        Hint(stringResource(R.string.settings_folders_hint))
        Hint(stringResource(R.string.settings_folders_sort_hint))
    }

    if (showNew) {
        // Starts the dialog with an empty name; the dialog closes only after addFolder is called
        // or on dismiss.
        FolderNameDialog("", onConfirm = { app.notes.addFolder(it); showNew = false }, onDismiss = { showNew = false })
    }

    // Stays open until the dialog calls onDismiss, which clears the reference.
    folderSettingsRef?.let { ref ->
        FolderSettingsDialog(folderId = ref.id, onDismiss = { folderSettingsRef = null })
    }

    // Deletion happens only on the confirm button; dismissing or cancelling just clears
    // confirmDelete.
    confirmDelete?.let { folder ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text(stringResource(R.string.folder_delete_title, folder.name)) },
            text = folderDeleteText,
            confirmButton = {
                TextButton(onClick = { app.notes.deleteFolder(folder.id); confirmDelete = null }, content = folderDeleteButtonLabel)
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }, content = folderCancelButtonLabel) },
        )
    }
}

/**
 * Draws one row of fixed height FolderRowHeight, which the drag math relies on. While dragging,
 * the row is raised, shifted by offset pixels and given a shadowed opaque background.
 */
@Composable
private fun FolderRow(
    title: String,
    count: Int,
    isAll: Boolean,
    icon: ImageVector,
    dragging: Boolean,
    offset: Float,
    onClick: () -> Unit,
    onDelete: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so the pointer input stays attached when the row is
    // shifted by offset.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(FolderRowHeight)
            // Выше соседних строк, иначе перенесённая карточка проваливалась бы
            // под соседние при рисовании.
            .zIndex(if (dragging) 1f else 0f)
            .offset { IntOffset(0, offset.roundToInt()) }
            .then(
                if (dragging) {
                    // Background is added only while lifted, so the moving card hides the rows it
                    // passes over.
                    Modifier
                        .shadow(8.dp, RoundedCornerShape(12.dp))
                        .background(EchoTheme.colors.surfaceElevated)
                } else {
                    Modifier
                },
            )
            .clickable(onClick = onClick)
            .padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
        // weight(1f) gives the text all the width left after the icon and optional button, so long
        // titles end in an ellipsis.
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // count is passed twice: once to choose the plural form and once as the format
            // argument.
            Text(pluralStringResource(R.plurals.notes_count, count, count), color = EchoTheme.colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        // Rows without a delete action get no trailing button, so their text column extends to the
        // end padding.
        if (onDelete != null) {
            IconButton(onClick = onDelete, content = folderDeleteIcon)
        }
    }
}

/** Меняет местами элементы i и j и возвращает новый список; исходный не трогается. */
private fun <T> List<T>.swapped(i: Int, j: Int): List<T> = toMutableList().apply {
    // The value at i is saved first because the next set overwrites it. Indices outside the list
    // throw IndexOutOfBoundsException.
    val tmp = get(i)
    set(i, get(j))
    set(j, tmp)
}
