package ru.galrira.echo.ui

private enum class Pick { WALLPAPER, ICON }
