/*
 * Holds ready-made composable lambdas for the notes screen: texts for the folder and trash delete
 * dialogs, icons for the top, selection and search bars, and icon and text pairs for item menus.
 * Each is a top-level val created once, so callers pass the same lambda instance to a dialog,
 * button or menu slot on every recomposition. Strings are resolved through stringResource, and
 * tints through the theme, only when a lambda is composed, so they follow the current locale and
 * colors. Slots with a RowScope receiver fit button content, and the plain ones fit icon, text and
 * dialog body slots.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.galrira.echo.R
import ru.galrira.echo.ui.theme.EchoTheme

// Shared composable slots used by the notes screen's dialogs, bars and menus.

internal val folderDeleteCancelText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }

/**
 * Plain, receiver-less type so it can fill a dialog's text slot rather than a button.
 */
internal val notesFolderDeleteText: @Composable () -> Unit = { Text(stringResource(R.string.folder_delete_text)) }

/**
 * The RowScope receiver lets this be passed directly as button content. Plain () -> Unit slots
 * like notesFolderDeleteText fit dialog body slots instead.
 */
internal val folderDeleteConfirmText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.delete), color = TrashRed) }

/**
 * Same content as folderDeleteCancelText but kept as its own instance for the trash dialog.
 */
internal val trashDeleteCancelText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }

/**
 * The 30 is passed as a format argument into delete_to_trash_text, so the number shown is fixed
 * here and not read from anything else in this file.
 */
internal val trashDeleteText: @Composable () -> Unit = {
    Text(stringResource(R.string.delete_to_trash_text, 30))
}

/**
 * Matches folderDeleteConfirmText, so both delete dialogs render their confirm button alike.
 */
internal val trashDeleteConfirmText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.delete), color = TrashRed) }

/**
 * The tint is read from MaterialTheme at composition time, so the arrow follows light and dark
 * schemes without extra wiring.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back), tint = MaterialTheme.colorScheme.onSurface)
}

internal val moveToFolderIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Folder, stringResource(R.string.move_to_folder), tint = MaterialTheme.colorScheme.onSurface)
}

internal val selectionCloseIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, stringResource(R.string.selection_close), tint = MaterialTheme.colorScheme.onSurface)
}

/**
 * Unlike the other bar icons, this one ignores the theme color and always uses TrashRed.
 */
internal val selectionDeleteIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Delete, stringResource(R.string.delete), tint = TrashRed)
}

internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, stringResource(R.string.search), tint = MaterialTheme.colorScheme.onSurface)
}

internal val settingsIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Settings, stringResource(R.string.settings), tint = MaterialTheme.colorScheme.onSurface)
}

/**
 * Tinted with EchoTheme's textSecondary instead of onSurface, so the clear button looks dimmer
 * than the other bar icons.
 */
internal val searchClearIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, stringResource(R.string.search_clear), tint = EchoTheme.colors.textSecondary)
}

internal val searchCalendarIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.CalendarMonth, stringResource(R.string.search_calendar), tint = MaterialTheme.colorScheme.onSurface)
}

/**
 * The RowScope receiver matches a button's content slot.
 */
internal val downloadButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.download)) }

internal val notNowButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.not_now)) }

/**
 * A null contentDescription makes accessibility services skip the icon, so the spoken label comes
 * from the paired text slot such as editMenuText.
 */
internal val editMenuIcon: @Composable () -> Unit = { Icon(Icons.Filled.Edit, contentDescription = null) }

internal val editMenuText: @Composable () -> Unit = { Text(stringResource(R.string.edit)) }

internal val taskMenuIcon: @Composable () -> Unit = { Icon(Icons.Filled.TaskAlt, contentDescription = null) }

/**
 * The EchoIcons entries are app-defined vectors, not Material icons, but they are used the same
 * way.
 */
internal val copyMenuIcon: @Composable () -> Unit = { Icon(EchoIcons.copy, contentDescription = null) }

internal val copyMenuText: @Composable () -> Unit = { Text(stringResource(R.string.copy)) }

internal val shareMenuIcon: @Composable () -> Unit = { Icon(EchoIcons.share, contentDescription = null) }

internal val transcribeMenuIcon: @Composable () -> Unit = { Icon(EchoIcons.transcribe, contentDescription = null) }

internal val pinMenuIcon: @Composable () -> Unit = { Icon(EchoIcons.pin, contentDescription = null) }

internal val shareMenuText: @Composable () -> Unit = { Text(stringResource(R.string.share)) }

internal val remindMenuIcon: @Composable () -> Unit = { Icon(EchoIcons.remind, contentDescription = null) }

internal val remindMenuText: @Composable () -> Unit = { Text(stringResource(R.string.remind)) }

internal val moveMenuIcon: @Composable () -> Unit = { Icon(EchoIcons.move, contentDescription = null) }

/**
 * Reuses the move_to_folder string that moveToFolderIcon uses as its description, so the menu and
 * the bar name the action the same way.
 */
internal val moveMenuText: @Composable () -> Unit = { Text(stringResource(R.string.move_to_folder)) }

/**
 * TrashRed marks destructive actions, and every delete slot here uses it, so a new one should
 * too.
 */
internal val deleteMenuIcon: @Composable () -> Unit = { Icon(EchoIcons.trash, contentDescription = null, tint = TrashRed) }

/**
 * Pairs with deleteMenuIcon, and both use TrashRed so the whole menu row reads as destructive.
 */
internal val deleteMenuText: @Composable () -> Unit = { Text(stringResource(R.string.delete), color = TrashRed) }
