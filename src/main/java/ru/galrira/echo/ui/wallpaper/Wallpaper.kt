package ru.galrira.echo.ui.wallpaper

/** Встроенные обои: id, цвета градиента (ARGB) и id шаблона иконок из [Wallpapers.PATTERNS]. */
class Wallpaper(val id: String, val colors: IntArray, val pattern: String)
