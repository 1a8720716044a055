/*
 * Bundles the icon, tint color, label and click callback for one settings entry.
 */
package ru.galrira.echo.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal class SettingsItem(
    val icon: ImageVector,
    /** Tint for the item's icon. */
    val color: Color,
    val label: String,
    val onClick: () -> Unit,
)
