/*
 * Lets the user pick an image from the system photo picker to keep as a custom wallpaper, and
 * confirms deleting one. The picked image is stored off the main thread and its new id is reported
 * back as an offset index. If storing fails, a toast is shown instead. Deleting calls the store's
 * delete, then resets the global wallpaper and any folder using that index before closing the
 * dialog.
 */
package ru.galrira.echo.ui

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.galrira.echo.EchoApp
import ru.galrira.echo.R
import ru.galrira.echo.data.CUSTOM_WALLPAPER_BASE
import ru.galrira.echo.data.WALLPAPER_NONE
import ru.galrira.echo.ui.wallpaper.CustomWallpapers

@Composable
fun rememberWallpaperPicker(onAdded: (Int) -> Unit): () -> Unit {
	val context = LocalContext.current
	// This scope is tied to the composition, so a pending add is cancelled if the picker's caller
	// leaves.
	val scope = rememberCoroutineScope()
	// The result handler is registered once, so it reads the latest onAdded through this state
	// rather than a stale captured one.
	val currentOnAdded by rememberUpdatedState(onAdded)
	val launcher = rememberLauncherForActivityResult(PickVisualMedia()) { uri ->
		if (uri != null) scope.launch {
			// A null id means the image could not be stored.
			val newId = withContext(Dispatchers.IO) { CustomWallpapers.add(context, uri) }
			// Custom wallpaper indices are offset by 1000
			if (newId != null) currentOnAdded(newId + CUSTOM_WALLPAPER_BASE)
			else Toast.makeText(context, R.string.wallpaper_add_failed, Toast.LENGTH_SHORT).show()
		}
	}
	// Returns a stable lambda, rebuilt only when the launcher changes, that opens the picker
	// limited to images.
	return remember(launcher) {
		{ launcher.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly)) }
	}
}

@Composable
fun DeleteWallpaperDialog(
	index: Int,
	onDismiss: () -> Unit,
) {
	// index arrives in offset form: stored id 3 comes in as base plus 3 and is deleted as id 3.
	val app = EchoApp.from(LocalContext.current)
	AlertDialog(
		onDismissRequest = onDismiss,
		confirmButton = {
			TextButton(onClick = {
				CustomWallpapers.delete(index - CUSTOM_WALLPAPER_BASE)
				if (app.settings.wallpaper.value == index) app.settings.setWallpaper(WALLPAPER_NONE)
				app.notes.folders.value.filter { it.wallpaper == index }.forEach { app.notes.setFolderWallpaper(it.id, null) }
				onDismiss()
			}, content = ComposableSingletonsCustomWallpaperUi.deleteConfirmText)
		},
		dismissButton = {
			TextButton(onDismiss, content = ComposableSingletonsCustomWallpaperUi.deleteCancelText)
		},
		title = ComposableSingletonsCustomWallpaperUi.deleteTitle,
		text = ComposableSingletonsCustomWallpaperUi.deleteText,
	)
}
