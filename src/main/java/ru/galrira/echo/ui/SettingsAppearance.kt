/*
 * Builds two Compose settings screens. SettingsAppearanceScreen shows one-tap look cards, an
 * animations switch and tab-style rows, plus a row that calls onOpenTheme. SettingsThemeScreen
 * lets the scheme, palette, bubble style and wallpaper be set one at a time. Both screens collect
 * the settings flows as lifecycle-aware state and write choices back through settings setters.
 * Each highlight comes from comparing the collected value with each option, so it moves only after
 * the flow emits the new value. They share private helpers: stroke-marked cards, a horizontally
 * scrolling row, a selectable modifier without a ripple, and wallpaper swatches with an optional
 * long press.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.galrira.echo.EchoApp
import ru.galrira.echo.R
import ru.galrira.echo.data.AppScheme
import ru.galrira.echo.data.BubbleStyle
import ru.galrira.echo.data.CUSTOM_WALLPAPER_BASE
import ru.galrira.echo.data.Look
import ru.galrira.echo.data.Palette
import ru.galrira.echo.data.TabStyle
import ru.galrira.echo.data.WALLPAPER_NONE
import ru.galrira.echo.ui.theme.EchoTheme
import ru.galrira.echo.ui.theme.SchemeColors
import ru.galrira.echo.ui.theme.bubbleBrush
import ru.galrira.echo.ui.theme.bubbleGradient
import ru.galrira.echo.ui.theme.paletteColors
import ru.galrira.echo.ui.theme.resolve
import ru.galrira.echo.ui.theme.schemeColorsMap
import ru.galrira.echo.ui.wallpaper.CustomWallpapers
import ru.galrira.echo.ui.wallpaper.WallpaperThumbnail
import ru.galrira.echo.ui.wallpaper.Wallpapers

/**
 * Swatch size shared by the swatch box, its thumbnail and the selected overlay so all three line
 * up; internal, so visible anywhere in the module.
 */
internal val SwatchSize = 64.dp
/**
 * Used for both the clip and the border of a swatch, so the stroke follows the clipped corners.
 */
private val SwatchShape = RoundedCornerShape(12.dp)
/**
 * Three corners of 10dp and a sharper 3dp bottom-end corner; this is the shape of the bubble
 * preview strip in both look and scheme cards.
 */
private val NotePreviewShape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp, bottomEnd = 3.dp, bottomStart = 10.dp)

@Composable
fun SettingsAppearanceScreen(onBack: () -> Unit, onOpenTheme: () -> Unit) {
    // Settings come from the application object reached through the current context. Each flow is
    // collected separately, so a change to one value recomposes only what reads it.
    val settings = EchoApp.from(LocalContext.current).settings
    val scheme by settings.scheme.collectAsStateWithLifecycle()
    val palette by settings.palette.collectAsStateWithLifecycle()
    val bubbles by settings.bubbles.collectAsStateWithLifecycle()
    val wallpaper by settings.wallpaper.collectAsStateWithLifecycle()
    val animations by settings.animations.collectAsStateWithLifecycle()
    val tabStyle by settings.tabStyle.collectAsStateWithLifecycle()
    // The device's dark setting is used here, not the app's current theme, so each look card
    // previews how its scheme resolves under the system mode. The theme screen uses
    // EchoTheme.colors.dark instead.
    val isSystemDark = isSystemInDarkTheme()
    SettingsPage(stringResource(R.string.settings_appearance), onBack) {
        // --- Theme card: the single-tap looks (plus customize) ---------------------
        SectionLabel(stringResource(R.string.settings_theme))
        OptionGroup {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // For each look, its scheme is resolved against the system darkness and then
                // looked up with getValue, which throws if the resolved scheme has no entry in
                // schemeColorsMap. Selection is recomputed from the four collected values, so it
                // also follows values set one by one on the theme screen.
                Look.entries.forEach { look ->
                    LookCard(
                        title = stringResource(lookTitle(look)),
                        look = look,
                        colors = schemeColorsMap.getValue(look.scheme.resolve(isSystemDark)),
                        selected = look.matches(scheme, palette, bubbles, wallpaper),
                        onClick = { settings.applyLook(look) },
                    )
                }
            }
            // Unlike the cards, this row uses a plain clickable with the default indication, and
            // it only navigates through onOpenTheme; it changes no setting.
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenTheme)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Brush, null, tint = MaterialTheme.colorScheme.primary)
                // weight(1f) gives the text column all the width left over, so the arrow icon
                // stays at the right edge.
                Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
                    Text(
                        stringResource(R.string.theme_customize),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Text(
                        stringResource(R.string.theme_customize_desc),
                        style = MaterialTheme.typography.bodySmall,
                        color = EchoTheme.colors.textSecondary,
                    )
                }
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = EchoTheme.colors.textSecondary)
            }
        }

        // --- Animations toggle ------------------------------------------------------
        SectionLabel(stringResource(R.string.settings_animations))
        OptionGroup {
            // The switch's checked state is the collected animations value; toggling writes
            // through setAnimations and the switch follows once the flow emits.
            SwitchRow(
                stringResource(R.string.settings_animations),
                stringResource(R.string.settings_animations_desc),
                animations,
                { settings.setAnimations(it) },
            )
        }

        // --- Tab style --------------------------------------------------------------
        SectionLabel(stringResource(R.string.settings_tab_style))
        OptionGroup {
            // One row per TabStyle, with selection by equality to the collected style. The when
            // has no else, so a new enum entry must be given a label here before the code
            // compiles.
            TabStyle.entries.forEach { style ->
                OptionRow(
                    stringResource(
                        when (style) {
                            TabStyle.ICON_TEXT -> R.string.tab_style_icon_text
                            TabStyle.TEXT -> R.string.tab_style_text
                            TabStyle.ICON -> R.string.tab_style_icon
                        }
                    ),
                    "",
                    tabStyle == style,
                    { settings.setTabStyle(style) },
                )
            }
        }
    }
}

/**
 * Maps every Look to its title. SYSTEM, DAY, CLASSIC, NIGHT and DARK reuse the scheme titles, and
 * the rest have look-specific strings. There is no else branch, so each new Look needs a case.
 */
private fun lookTitle(look: Look): Int = when (look) {
    Look.SYSTEM -> R.string.scheme_system
    Look.DAY -> R.string.scheme_day
    Look.CLASSIC -> R.string.scheme_classic
    Look.NIGHT -> R.string.scheme_night
    Look.DARK -> R.string.scheme_dark
    Look.LILAC -> R.string.look_lilac
    Look.SUNSET -> R.string.look_sunset
    Look.LAGOON -> R.string.look_lagoon
    Look.PEACH -> R.string.look_peach
    Look.NEON -> R.string.look_neon
    Look.FOREST -> R.string.look_forest
}

/**
 * Title for each AppScheme. ARCTIC appears here but has no matching case in lookTitle.
 */
private fun schemeTitle(scheme: AppScheme): Int = when (scheme) {
    AppScheme.SYSTEM -> R.string.scheme_system
    AppScheme.DAY -> R.string.scheme_day
    AppScheme.CLASSIC -> R.string.scheme_classic
    AppScheme.ARCTIC -> R.string.scheme_arctic
    AppScheme.NIGHT -> R.string.scheme_night
    AppScheme.DARK -> R.string.scheme_dark
}

/** Single-tap look card: the look's wallpaper with a note bubble preview. Selection is shown
 *  by the stroke only. */
@Composable
private fun LookCard(
    title: String,
    look: Look,
    colors: SchemeColors,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The fixed 84dp width keeps every card the same size, so long titles are cut by CardTitle's
    // ellipsis instead of widening the card.
    Column(
        Modifier.width(84.dp).plainSelectable(selected, onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A selected card gets a 2dp primary stroke, otherwise a 1dp divider stroke. There is no
        // check mark, unlike SchemeCard. The scheme's wallpaper color fills the clipped box behind
        // the thumbnail.
        Box(
            Modifier.fillMaxWidth().height(124.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.wallpaper)
                .border(
                    if (selected) 2.dp else 1.dp,
                    if (selected) MaterialTheme.colorScheme.primary else EchoTheme.colors.divider,
                    RoundedCornerShape(12.dp),
                ),
        ) {
            // The look's wallpaper, tinted for the resolved scheme's darkness.
            WallpaperThumbnail(
                look.wallpaper,
                Modifier.fillMaxWidth().height(124.dp),
                colors.dark,
            )
            // The bubble strip sits 10dp above the bottom with 6dp side insets. Its brush comes
            // from the look's bubble style at the resolved scheme's darkness, with the scheme's
            // bubble color also passed to bubbleBrush.
            Box(
                Modifier.align(Alignment.BottomCenter)
                    .padding(start = 6.dp, end = 6.dp, bottom = 10.dp)
                    .fillMaxWidth()
                    .height(24.dp)
                    .background(bubbleBrush(bubbleGradient(look.bubbles, colors.dark), colors.bubble), NotePreviewShape),
            )
        }
        CardTitle(title, selected)
    }
}

/** Single-tap scheme card: "note" preview with a bubble (plain schemes, no wallpaper). */
@Composable
private fun SchemeCard(
    title: String,
    colors: SchemeColors,
    nightColors: SchemeColors?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // With a second scheme the right half shows it, and the note follows that scheme.
    val noteColors = nightColors ?: colors
    // Same 84dp width and selectable handling as LookCard, but the preview is 104dp tall rather
    // than 124dp, because there is no wallpaper.
    Column(
        Modifier.width(84.dp).plainSelectable(selected, onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.fillMaxWidth().height(104.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.wallpaper)
                .border(
                    if (selected) 2.dp else 1.dp,
                    if (selected) MaterialTheme.colorScheme.primary else EchoTheme.colors.divider,
                    RoundedCornerShape(12.dp),
                ),
        ) {
            // Only the SYSTEM card passes nightColors. The right half, aligned to the end at half
            // width, is painted with the night wallpaper, so the card is split into day and night
            // halves.
            if (nightColors != null) {
                Box(Modifier.align(Alignment.CenterEnd).fillMaxWidth(0.5f).height(104.dp).background(nightColors.wallpaper))
            }
            Box(
                Modifier.align(Alignment.TopCenter).padding(start = 6.dp, top = 22.dp, end = 6.dp).fillMaxWidth()
                    .height(24.dp)
                    .background(noteColors.bubble, NotePreviewShape),
            )
            // Marker that works like a radio button: a filled primary circle with a white check
            // when selected, otherwise an empty ring in the note scheme's secondary text color.
            Box(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp).size(18.dp)
                    .then(
                        if (selected) Modifier.background(MaterialTheme.colorScheme.primary, CircleShape)
                        else Modifier.border(1.5.dp, noteColors.textSecondary, CircleShape)
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (selected) Icon(
                    Icons.Filled.Check, null,
                    modifier = Modifier.size(12.dp), tint = Color.White,
                )
            }
        }
        CardTitle(title, selected)
    }
}

@Composable
private fun CardTitle(title: String, selected: Boolean) {
    // The title is limited to one line with an ellipsis so long translations do not wrap inside
    // the 84dp card; it turns primary when selected.
    Text(
        title,
        modifier = Modifier.padding(top = 6.dp),
        style = MaterialTheme.typography.labelMedium,
        color = if (selected) MaterialTheme.colorScheme.primary else EchoTheme.colors.textSecondary,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Detailed theme settings: scheme, palette, bubble style and wallpaper. */
@Composable
fun SettingsThemeScreen(onBack: () -> Unit) {
    val settings = EchoApp.from(LocalContext.current).settings
    val scheme by settings.scheme.collectAsStateWithLifecycle()
    val palette by settings.palette.collectAsStateWithLifecycle()
    val bubbles by settings.bubbles.collectAsStateWithLifecycle()
    val wallpaper by settings.wallpaper.collectAsStateWithLifecycle()
    // Darkness comes from the app's current theme here, so palette and bubble previews match the
    // colors on screen rather than the system setting.
    val isDark = EchoTheme.colors.dark
    SettingsPage(stringResource(R.string.theme_customize), onBack) {
        // --- Color schemes -----------------------------------------------------------
        SectionLabel(stringResource(R.string.settings_scheme))
        OptionGroup { ScrollRow {
            // The SYSTEM card is drawn with DAY colors and a NIGHT right half, instead of looking
            // up SYSTEM itself. Selection compares the unresolved s, so storing DAY highlights
            // only the DAY card, not SYSTEM.
            AppScheme.entries.forEach { s ->
                val resolved = if (s == AppScheme.SYSTEM) AppScheme.DAY else s
                SchemeCard(
                    title = stringResource(schemeTitle(s)),
                    colors = schemeColorsMap.getValue(resolved),
                    nightColors = if (s == AppScheme.SYSTEM) schemeColorsMap.getValue(AppScheme.NIGHT) else null,
                    selected = s == scheme,
                    onClick = { settings.setScheme(s) },
                )
            }
        }}
        SectionLabel(stringResource(R.string.settings_palette))
        OptionGroup {
            Row(
                modifier = Modifier.padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each palette swatch is a 40dp circle in the day or night accent, chosen by
                // isDark. Only the current palette shows a check. getValue throws if a Palette
                // entry is missing from paletteColors.
                Palette.entries.forEach { p ->
                    val accent = paletteColors.getValue(p)
                    Box(
                        Modifier.size(40.dp).background(if (isDark) accent.night else accent.day, CircleShape)
                            .plainSelectable(p == palette) { settings.setPalette(p) },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (p == palette) Icon(Icons.Filled.Check, null, tint = Color.White)
                    }
                }
            }
        }
        SectionLabel(stringResource(R.string.settings_bubbles))
        OptionGroup { ScrollRow {
            // Bubble swatches all use the current theme's bubble color and darkness, so they
            // differ only by style. The same shape is used for background and border so the stroke
            // matches the fill.
            BubbleStyle.entries.forEach { b ->
                val shape = RoundedCornerShape(14.dp)
                Box(
                    Modifier.size(width = 68.dp, height = 40.dp)
                        .plainSelectable(b == bubbles) { settings.setBubbles(b) }
                        .background(bubbleBrush(bubbleGradient(b, isDark), EchoTheme.colors.bubble), shape)
                        .border(
                            if (b == bubbles) 2.dp else 1.dp,
                            if (b == bubbles) MaterialTheme.colorScheme.primary else EchoTheme.colors.divider,
                            shape,
                        ),
                )
            }
        }}
        SectionLabel(stringResource(R.string.settings_wallpaper))
        // Custom ids are collected so the row updates after a photo is added or removed.
        val customIds by CustomWallpapers.ids.collectAsStateWithLifecycle()
        var wallpaperToDelete by remember { mutableStateOf<Int?>(null) } // custom id to delete, if any
        // The picker's callback passes its id straight to setWallpaper, so a newly picked photo
        // becomes the current wallpaper.
        val pickPhoto = rememberWallpaperPicker { id -> settings.setWallpaper(id) }
        // The dialog is shown while an id is held; its callback sets the state back to null, which
        // removes the dialog on the next recomposition. The id passed is already offset, the same
        // value that is stored as the wallpaper.
        wallpaperToDelete?.let { id ->
            DeleteWallpaperDialog(id) { wallpaperToDelete = null }
        }
        OptionGroup { ScrollRow {
            // Wallpaper -1 gets a swatch of the plain theme background. Built-ins take ids 0 until
            // Wallpapers.ALL.size.
            WallpaperSwatch(
                selected = wallpaper == WALLPAPER_NONE, onClick = { settings.setWallpaper(WALLPAPER_NONE) },
                content = ComposableSingletonsSettingsAppearance.noWallpaperSwatch,
            )
            // A built-in swatch's wallpaper id is its index, so selection compares the index
            // directly.
            Wallpapers.ALL.indices.forEach { i ->
                WallpaperSwatch(selected = wallpaper == i, onClick = { settings.setWallpaper(i) }) {
                    WallpaperThumbnail(i, Modifier.size(SwatchSize))
                }
            }
            // User photos: their wallpaper ids are offset by 1000.
            customIds.forEach { customId ->
                val id = customId + CUSTOM_WALLPAPER_BASE
                // Only custom swatches get onLongClick; built-in and none swatches pass null, so
                // they cannot be deleted by long press.
                WallpaperSwatch(
                    selected = wallpaper == id, onClick = { settings.setWallpaper(id) },
                    onLongClick = { wallpaperToDelete = id },     // long-press a custom pick to remove it
                ) {
                    WallpaperThumbnail(id, Modifier.size(SwatchSize))
                }
            }
            // The trailing add tile is never shown as selected; a tap launches the photo picker
            // instead of setting a wallpaper.
            WallpaperSwatch(
                selected = false, onClick = pickPhoto,
                content = ComposableSingletonsSettingsAppearance.addWallpaperIcon,
            )
        }}
    }
}

@Composable
private fun ScrollRow(content: @Composable () -> Unit) {
    // Uses the same padding, spacing and horizontal scroll as the looks row, for the scheme,
    // bubble and wallpaper rows.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) { content() }
}

/** Selectable without a visual indication. */
@Composable
private fun Modifier.plainSelectable(selected: Boolean, onClick: () -> Unit): Modifier {
    // The interaction source is remembered so the same instance survives recompositions. With
    // indication set to null, tapping draws no ripple and callers show selection with their own
    // strokes. selectable still reports the selected state to accessibility services.
    val interactionSource = remember { MutableInteractionSource() }
    return selectable(
        selected = selected,
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
    )
}

/** Preview-grid cell: tap to pick; optionally long-press to remove (user photos only). */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun WallpaperSwatch(
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The clip comes before the clickable, so combinedClickable's default indication stays inside
    // the rounded shape. A null onLongClick leaves the swatch with tap handling only.
    Box(
        Modifier.size(SwatchSize).clip(SwatchShape)
            .then(
                if (selected) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, SwatchShape)
                else Modifier.border(1.dp, EchoTheme.colors.divider, SwatchShape)
            )
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        contentAlignment = Alignment.Center,
    ) {
        content()
        // The overlay is drawn after the content, so it darkens the thumbnail with 25% black and
        // centers a white check on top.
        if (selected) Box(
            Modifier.size(SwatchSize).clip(SwatchShape).background(Color.Black.copy(alpha = 0.25f)),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.Check, null, tint = Color.White) }
    }
}
