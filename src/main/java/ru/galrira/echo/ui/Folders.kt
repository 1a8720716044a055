/*
 * Builds the folder UI: a tab strip that follows a pager, plus dialogs for naming a folder and for
 * picking one. tabOrder turns folders into the list of ids, with null for the 'All' tab, that both
 * the pager and FolderTabs use as page order. FolderTabs measures each FolderTab as it is laid
 * out, keeps the left edges and widths in state lists, and draws one selector interpolated from
 * the pager's fractional position. Long-pressing a tab and using either dialog only report back
 * through callbacks, so nothing in this file changes folder data itself.
 */
package ru.galrira.echo.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AllInbox
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ru.galrira.echo.R
import ru.galrira.echo.data.Folder
import ru.galrira.echo.data.TabStyle
import ru.galrira.echo.ui.glass.glass
import ru.galrira.echo.ui.glass.GlassMenu

/**
 * FolderNameDialog truncates every edit to this many characters, so a longer pasted name is cut,
 * not rejected.
 */
private const val MAX_FOLDER_NAME = 24
/**
 * Strips with up to this many tabs split the width evenly and never scroll; with four or more tabs
 * the strip scrolls horizontally.
 */
private const val EVEN_TABS = 3
/**
 * Pixels kept to the left of the active tab when auto-scrolling: a tab at left 400 scrolls to 280,
 * and one at left 50 clamps to 0.
 */
private const val SCROLL_LEAD = 120f

val FolderTabsHeight = 52.dp

/** Pager order of the tabs: folders in their stored order, with 'All' (null) inserted at [allPosition]. */
fun tabOrder(folders: List<Folder>, allPosition: Int): List<String?> =
    folders.map { it.id }.toMutableList<String?>().apply { add(allPosition.coerceIn(0, size), null) }

/**
 * Folder strip on the glass pill, one interactive tab per entry of [order].
 * [position] is the pager's fractional page; the selector is drawn interpolated
 * between neighbouring tabs so it follows the drag.
 */
@Composable
fun FolderTabs(
    order: List<String?>,            // null = the 'Все' tab, else folder ids — same as the pager
    folders: List<Folder>,
    tabStyle: TabStyle,
    allIcon: String?,                // user-chosen icon for the 'Все' tab (FolderIcons key)
    onConfigure: (String?) -> Unit,  // null = the 'Все' tab
    onDelete: (String) -> Unit,
    position: () -> Float,           // pager's fractional page
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val count = order.size
    val fewTabs = count <= EVEN_TABS
    // tab bounds in the strip's content coordinates
    val tabLefts = remember(count) { mutableStateListOf<Float>().apply { repeat(count) { add(0f) } } }
    // Both lists are rebuilt with zeros whenever the tab count changes, so bounds from an older
    // layout are dropped. A tab that has not been measured yet has width 0.
    val tabWidths = remember(count) { mutableStateListOf<Float>().apply { repeat(count) { add(0f) } } }
    // The horizontalScroll modifier and the auto-scroll effect below share this state.
    val scroll = rememberScrollState()
    val primary = MaterialTheme.colorScheme.primary

    // derivedStateOf reads the pager position but reports a change only when the rounded page
    // changes. A drag from 1.2 to 1.4 recomposes nothing, while crossing 1.5 turns page 1 into
    // page 2.
    val settledPage by remember { derivedStateOf { position().roundToInt() } }
    // on long strips, scroll so the active tab is in view
    LaunchedEffect(settledPage, fewTabs) {
        // getOrNull skips a page index outside the current lists. An unmeasured tab still reads 0
        // here, which scrolls to the start.
        tabLefts.getOrNull(settledPage)?.let { left ->
            if (!fewTabs) scroll.animateScrollTo((left - SCROLL_LEAD).toInt().coerceAtLeast(0))
        }
    }

    // The strip itself is a small glass pill.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .height(44.dp)
            .glass(RoundedCornerShape(22.dp))
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This inner row fills the pill minus its padding and is the scroll container, so measured
        // tab positions and the selector share its coordinates.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                // few tabs share the width evenly; long lists scroll the strip
                .then(if (fewTabs) Modifier else Modifier.horizontalScroll(scroll))
                // selector interpolated between neighbouring tabs so the glide
                // follows any drag fraction; position is read while drawing
                .drawBehind {
                    // The clamp keeps a and b in range when the pager overscrolls. Because
                    // position() is read while drawing, drag frames trigger a redraw rather than a
                    // recomposition.
                    val pos = position().coerceIn(0f, (count - 1).toFloat())
                    val a = pos.toInt()
                    // On the last tab b equals a, so the selector stays put instead of reaching
                    // past the end.
                    val b = (a + 1).coerceAtMost(count - 1)
                    val frac = pos - a
                    // Linear interpolation between two tabs: with pos 1.25, lefts 100 and 220 give
                    // 130, and widths 80 and 120 give 90.
                    val left = tabLefts[a] + (tabLefts[b] - tabLefts[a]) * frac
                    val width = tabWidths[a] + (tabWidths[b] - tabWidths[a]) * frac
                    // Before the first measurement the width is 0, so no selector is drawn rather
                    // than a zero-width shape.
                    if (width > 0f) {
                        drawRoundRect(
                            color = primary.copy(alpha = 0.18f),
                            topLeft = Offset(left, 0f),
                            size = Size(width, size.height),
                            cornerRadius = CornerRadius(18.dp.toPx()),
                        )
                    }
                },
        ) {
            // An id with no matching folder gets an empty title, and FolderIcons.byKey receives a
            // null key.
            order.forEachIndexed { index, folderId ->
                val folder = folders.firstOrNull { it.id == folderId }
                // The 'All' tab takes its label from resources and its icon key from allIcon;
                // folder tabs use the folder's own name and icon. onDelete is null only for the
                // 'All' tab, so that tab's menu has no delete item.
                FolderTab(
                    title = if (folderId == null) stringResource(R.string.folder_all) else folder?.name ?: "",
                    icon = FolderIcons.byKey(
                        if (folderId == null) allIcon else folder?.icon,
                        if (folderId == null) Icons.Filled.AllInbox else Icons.Filled.Folder,
                    ),
                    style = tabStyle,
                    selected = settledPage == index,
                    onClick = { onSelect(folderId) },
                    onConfigure = { onConfigure(folderId) },
                    onDelete = folderId?.let { id -> { onDelete(id) } },
                    modifier = (if (fewTabs) Modifier.weight(1f) else Modifier).onGloballyPositioned {
                        // The bounds check prevents an out-of-range write when this callback runs
                        // while the lists have a different size than order.
                        if (index < tabLefts.size) {
                            tabLefts[index] = it.positionInParent().x
                            tabWidths[index] = it.size.width.toFloat()
                        }
                    },
                )
            }
        }
    }
}

/**
 * One tab cell. A tap selects it; a long press gives haptic feedback and opens a menu anchored to
 * the tab.
 */
@Composable
private fun FolderTab(
    title: String,
    icon: ImageVector,
    style: TabStyle,
    selected: Boolean,
    onClick: () -> Unit,
    onConfigure: () -> Unit,
    onDelete: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val primary = MaterialTheme.colorScheme.primary
    val haptic = LocalHapticFeedback.current
    // Menu state belongs to each tab. Choosing an item closes the menu before the callback runs.
    var menuOpen by remember { mutableStateOf(false) }
    // Tab text/icon color, animated between selected and idle
    val labelColor by animateColorAsState(
        if (selected) primary else MaterialTheme.colorScheme.onSurface,
        label = "folderTabText",
    )

    // clip comes before combinedClickable so the press ripple keeps the rounded shape. Icon-only
    // tabs get 18dp side padding instead of 14dp.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(18.dp))
            .combinedClickable(
                onClick = onClick,
                onLongClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    menuOpen = true
                },
            )
            .padding(horizontal = if (style == TabStyle.ICON) 18.dp else 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // TEXT style hides the icon and ICON style hides the label, so any other style shows
            // both.
            if (style != TabStyle.TEXT) {
                // In icon-only mode the title becomes the content description, so the tab still
                // has an accessible name.
                Icon(
                    icon,
                    contentDescription = if (style == TabStyle.ICON) title else null,
                    modifier = Modifier.size(18.dp),
                    tint = labelColor,
                )
            }
            if (style != TabStyle.ICON) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.labelLarge,
                    color = labelColor,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        GlassMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.folder_configure)) },
                leadingIcon = { Icon(Icons.Filled.Edit, null) },
                onClick = { menuOpen = false; onConfigure() },
            )
            // The delete item appears only when a delete callback was given.
            onDelete?.let { delete ->
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.folder_delete)) },
                    leadingIcon = { Icon(Icons.Filled.DeleteOutline, null) },
                    onClick = { menuOpen = false; delete() },
                )
            }
        }
    }
}

/**
 * Handles both creating and renaming: an empty initial selects the 'new' title and the create
 * button, and any other value selects rename and save.
 */
@Composable
fun FolderNameDialog(
    initial: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Seeded once from initial. remember has no key, so a new initial while the dialog is open
    // does not reset the field.
    var name by remember { mutableStateOf(initial) }
    // Confirm is enabled only when the name has a non-whitespace character. The name is passed
    // untrimmed, so "  Work " arrives with its spaces.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(stringResource(if (initial.isEmpty()) R.string.folder_new else R.string.folder_rename))
        },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(MAX_FOLDER_NAME) },
                placeholder = { Text(stringResource(R.string.folder_name_hint)) },
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name) }, enabled = name.isNotBlank()) {
                Text(stringResource(if (initial.isEmpty()) R.string.create else R.string.save))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}

/** Folder picker. [onPick] gets the folder id; null = no folder. */
@Composable
fun FolderPickDialog(
    folders: List<Folder>,
    onPick: (String?) -> Unit,
    onCreate: () -> Unit,
    onDismiss: () -> Unit,
) {
    // No row closes the dialog itself; each only calls its callback. The list is capped at 360dp
    // and scrolls beyond that.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.move_to_folder)) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Folders are listed in the given order, followed by the fixed 'no folder' and
                // 'new folder' rows.
                folders.forEach { folder ->
                    PickRow(Icons.Filled.Folder, folder.name) { onPick(folder.id) }
                }
                // Picking this row passes null, meaning no folder.
                PickRow(Icons.Filled.FolderOff, stringResource(R.string.folder_none)) { onPick(null) }
                // This row calls onCreate instead of onPick.
                PickRow(Icons.Filled.CreateNewFolder, stringResource(R.string.folder_new), onCreate)
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}

/**
 * One full-width row in the pick dialog. The whole rounded area is clickable, and long labels are
 * cut to one line with an ellipsis.
 */
@Composable
private fun PickRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
        Text(
            label,
            modifier = Modifier.padding(start = 14.dp),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
