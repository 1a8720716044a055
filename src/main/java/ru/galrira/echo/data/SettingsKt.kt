@file:JvmName("SettingsKt")

package ru.galrira.echo.data

/**
 * These are declared top-level, so Java sees them as static fields of SettingsKt.
 */
const val CUSTOM_WALLPAPER_BASE = 1000

const val WALLPAPER_NONE = -1
