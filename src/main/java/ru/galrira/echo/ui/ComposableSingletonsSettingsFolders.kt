/*
 * Holds the pieces of a folder-deletion confirmation as top-level composable lambdas: two button
 * labels, a body text and an icon. Each is created once and reused, and each reads its string
 * resource when composed.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.galrira.echo.R

/**
 * Uses a RowScope receiver so it can be passed straight as a button's content, and is tinted
 * TrashRed.
 */
internal val folderDeleteButtonLabel: (@Composable RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.delete), color = TrashRed)
}

internal val folderCancelButtonLabel: (@Composable RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.cancel))
}

internal val folderDeleteText: (@Composable () -> Unit) = {
    Text(text = stringResource(id = R.string.folder_delete_text))
}

/**
 * The contentDescription gives screen readers a label, and it shares the TrashRed tint with the
 * delete label.
 */
internal val folderDeleteIcon: (@Composable () -> Unit) = {
    Icon(imageVector = Icons.Filled.Delete, contentDescription =
    stringResource(id = R.string.folder_delete), tint = TrashRed)
}
