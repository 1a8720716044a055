package ru.galrira.echo.data

/** Как выглядят вкладки. */
enum class TabStyle { ICON_TEXT, TEXT, ICON }
