/*
 * Checks theming in the real MainActivity with native graphics. It covers applying a look in
 * Appearance, scheme and palette colour tables, following system dark mode, and the custom
 * wallpaper lifecycle through CustomWallpapers. It also checks that WallpaperThumbnail redraws
 * when its wallpaper id changes in place. lightBars reads the window's status-bar appearance as
 * the visible sign of a light or dark theme. Persisted values are checked through a new Settings,
 * and CustomWallpapers is re-initialised from filesDir to see what is on disk. Native graphics
 * mode lets bitmaps be encoded, decoded and captured with real pixels.
 */
package ru.galrira.echo.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.galrira.echo.EchoApp
import ru.galrira.echo.MainActivity
import ru.galrira.echo.R
import ru.galrira.echo.captureToBitmapRobolectric
import ru.galrira.echo.data.AppScheme
import ru.galrira.echo.data.BubbleStyle
import ru.galrira.echo.data.CUSTOM_WALLPAPER_BASE
import ru.galrira.echo.data.Palette
import ru.galrira.echo.data.Settings
import ru.galrira.echo.ui.theme.EchoTheme
import ru.galrira.echo.ui.theme.paletteColors
import ru.galrira.echo.ui.theme.resolve
import ru.galrira.echo.ui.theme.schemeColorsMap
import ru.galrira.echo.ui.wallpaper.CustomWallpapers
import ru.galrira.echo.ui.wallpaper.WallpaperThumbnail

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeTest {
    @get:org.junit.Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = EchoApp.from(rule.activity)

    private fun text(id: Int) = rule.activity.getString(id)

    /** The status bar icons are dark over a light theme and light over a dark one. */
    private fun lightBars() = rule.activity.window.let {
        WindowCompat.getInsetsController(it, it.decorView).isAppearanceLightStatusBars
    }

    private fun openAppearance() {
        rule.runOnUiThread { app.settings.setSetupDone() }
        rule.onNodeWithContentDescription(text(R.string.settings)).performClick()
        rule.onNodeWithText(text(R.string.settings_appearance)).performScrollTo().performClick()
        rule.awaitWallpaperRenders()
    }

    @Test
    fun lookAppliedInAppearanceChangesTheThemeAndSurvivesRestart() {
        openAppearance()
        // The starting theme is light, so the status-bar icons are dark.
        assertTrue(lightBars())
        rule.onNodeWithText(text(R.string.look_neon)).performScrollTo().performClick()
        rule.onNodeWithText(text(R.string.look_neon)).assertIsSelected()
        // Neon is dark, so the bar icons turn light at once.
        assertFalse(lightBars())
        val restarted = Settings(rule.activity)
        assertEquals(AppScheme.DARK, restarted.scheme.value)
        assertEquals(Palette.PINK, restarted.palette.value)
        assertEquals(BubbleStyle.SUNSET, restarted.bubbles.value)
        // Applying the look stores the scheme, palette, bubbles and wallpaper; a fresh Settings
        // reads them back.
        assertEquals(8, restarted.wallpaper.value)
    }

    @Test
    fun everySchemeHasColoursAndSystemFollowsDarkMode() {
        // getValue throws on a missing key, so every scheme must resolve to an entry both light
        // and dark, and every palette must have colours.
        for (scheme in AppScheme.entries) for (dark in listOf(false, true)) schemeColorsMap.getValue(scheme.resolve(dark))
        Palette.entries.forEach { paletteColors.getValue(it) }
        rule.runOnUiThread { app.settings.setSetupDone() }
        rule.waitForIdle()
        assertTrue(lightBars())
        // Adds the night qualifier and recreates the activity, so it is rebuilt under dark mode
        // and the bars must turn light.
        RuntimeEnvironment.setQualifiers("+night")
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        assertFalse(lightBars())
    }

    @Test
    fun pickedPictureIsSavedOfferedAppliedToAFolderAndDeleted() {
        openAppearance()
        rule.onNodeWithText(text(R.string.theme_customize)).performClick()
        val photo = File(rule.activity.cacheDir, "photo.png")
        photo.outputStream().use {
            // A 1200 x 900 picture, larger than the size it is scaled to below.
            Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The swatch row sits below the small test screen: its actions are run directly.
        rule.onNodeWithContentDescription(text(R.string.wallpaper_add)).performSemanticsAction(SemanticsActions.OnClick)
        val shadow = shadowOf(rule.activity)
        // Answers the pending pick intent with RESULT_OK and a file Uri for the photo, as a picker
        // app would.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Once saved, the picture is selected with an id at or above CUSTOM_WALLPAPER_BASE, polled
        // for up to 5 s.
        rule.waitUntil(5_000) { app.settings.wallpaper.value >= CUSTOM_WALLPAPER_BASE }
        // The slot is the selected id minus the base.
        val slot = app.settings.wallpaper.value - CUSTOM_WALLPAPER_BASE
        // Saved in the app's files, scaled down to the screen, and listed again after a restart.
        CustomWallpapers.init(rule.activity.filesDir)
        assertEquals(listOf(slot), CustomWallpapers.ids.value)
        val screen = rule.activity.resources.displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }
        // The 1200-wide landscape image is stored with its width equal to the screen's longer
        // side.
        assertEquals(screen, CustomWallpapers.load(slot)!!.width)

        val folder = app.notes.addFolder("Trips")
        // The folder refers to the same picture through its id, slot plus the base.
        app.notes.setFolderWallpaper(folder.id, slot + CUSTOM_WALLPAPER_BASE)
        // The custom swatch is the node with a long-click action; the long click offers Delete.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))
            .performSemanticsAction(SemanticsActions.OnLongClick)
        rule.onNodeWithText(text(R.string.delete)).performClick()
        rule.waitForIdle()
        assertEquals(emptyList<Int>(), CustomWallpapers.ids.value)
        // Deleting the selected picture resets the selection to -1 and clears the folder's
        // wallpaper to null.
        assertEquals(-1, app.settings.wallpaper.value)
        assertNull(app.notes.folders.value.single { it.id == folder.id }.wallpaper)
        // Re-reading the directory shows the file itself is gone.
        CustomWallpapers.init(rule.activity.filesDir)
        assertEquals(emptyList<Int>(), CustomWallpapers.ids.value)
    }

    /** A thumbnail whose wallpaper changes in place, as swatches shift after a delete, draws the new one. */
    @Test
    fun thumbnailFollowsAChangedWallpaper() {
        CustomWallpapers.init(rule.activity.filesDir)
        val photos = listOf(Color.RED, Color.BLUE).map { color ->
            val file = File(rule.activity.cacheDir, "$color.png")
            file.outputStream().use {
                Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                    .compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            // add returns a slot, made into a wallpaper id by adding the base; the first photo is
            // red, the second blue.
            CustomWallpapers.add(rule.activity, Uri.fromFile(file))!! + CUSTOM_WALLPAPER_BASE
        }
        // Flipping this state recomposes the same thumbnails with new ids instead of creating new
        // ones.
        var shifted by mutableStateOf(false)
        rule.runOnUiThread {
            rule.activity.setContent {
                EchoTheme(AppScheme.DAY, Palette.BLUE) {
                    Row {
                        // "moved" goes from 0 to 1 in place; "fresh" shows 1 from the start;
                        // "photo" goes from the red picture to the blue one.
                        WallpaperThumbnail(if (shifted) 1 else 0, Modifier.size(48.dp).testTag("moved"))
                        WallpaperThumbnail(1, Modifier.size(48.dp).testTag("fresh"))
                        WallpaperThumbnail(photos[if (shifted) 1 else 0], Modifier.size(48.dp).testTag("photo"))
                    }
                }
            }
        }
        // The patterns are drawn off the main thread.
        rule.awaitWallpaperRenders()
        shifted = true
        fun shot(tag: String) = rule.onNodeWithTag(tag).captureToBitmapRobolectric()
        // Polls until "moved" draws the same pixels as "fresh", so the thumbnail shows the new
        // wallpaper and not the one it drew first.
        rule.waitUntil(5_000) { shot("moved").sameAs(shot("fresh")) }
        val photo = shot("photo").run { getPixel(width / 2, height / 2) }
        // The centre pixel must be clearly blue (blue above 200, red below 50), so the photo
        // thumbnail switched pictures.
        assertTrue(Color.blue(photo) > 200 && Color.red(photo) < 50)
    }
}
