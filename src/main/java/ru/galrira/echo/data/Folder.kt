package ru.galrira.echo.data

import kotlinx.serialization.Serializable

/** A folder that records can be filed into. */
@Serializable
data class Folder(
    val id: String,
    val name: String,
    val wallpaper: Int? = null,   // optional wallpaper
    val icon: String? = null,     // optional icon name
)
