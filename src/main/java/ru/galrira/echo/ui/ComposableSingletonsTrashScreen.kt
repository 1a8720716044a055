/*
 * Stores trash icons and labels as composable lambdas in object fields, so each is built once and
 * the same instance is reused. They form an empty group and an erase group, each with confirm
 * text, cancel text, a title and a body, plus three icons. The RowScope lambdas fit row content
 * slots such as button content, and the plain ones fit any slot that takes no arguments.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.RestoreFromTrash
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.galrira.echo.R

internal object ComposableSingletonsTrashScreen {
    /**
     * The content description reuses trash_empty_action, the same string that emptyConfirmText
     * shows.
     */
    val emptyTrashIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.DeleteSweep,
            contentDescription = stringResource(R.string.trash_empty_action),
            tint = TrashRed
        )
    }

    /**
     * TrashRed sets this confirm label apart from the cancel label, which keeps the default text
     * color.
     */
    val emptyConfirmText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.trash_empty_action), color = TrashRed)
    }

    /**
     * Same content as eraseCancelText, since both read R.string.cancel.
     */
    val emptyCancelText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.cancel))
    }

    val emptyTitle: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.trash_empty_title))
    }

    val emptyText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.trash_empty_confirm))
    }

    val eraseConfirmText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.delete), color = TrashRed)
    }

    val eraseCancelText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.cancel))
    }

    val eraseTitle: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.trash_erase_title))
    }

    val eraseText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.delete_text))
    }

    /**
     * Tinted with the theme's primary color, unlike the other two icons, which use TrashRed.
     */
    val restoreIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.RestoreFromTrash,
            contentDescription = stringResource(R.string.trash_restore),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    val eraseIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.DeleteForever,
            contentDescription = stringResource(R.string.delete),
            tint = TrashRed
        )
    }
}
