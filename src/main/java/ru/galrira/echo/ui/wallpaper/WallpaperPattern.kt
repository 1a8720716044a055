package ru.galrira.echo.ui.wallpaper

/** Шаблон подложки: id и список SVG-путей иконок. */
class WallpaperPattern(val id: String, val icons: Array<String>)
