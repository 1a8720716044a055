/*
 * Maps short string keys to Material filled icons and resolves a key back to its icon. The list
 * holds key and icon pairs in a fixed order. byKey scans that list and falls back to an icon
 * supplied by the caller when a key is null or unknown.
 */
package ru.galrira.echo.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AllInbox
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Work
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Набор иконок папок по строковому ключу; byKey() возвращает иконку по ключу
 * или переданную по умолчанию.
 */
object FolderIcons {
    /**
     * Holds 31 pairs, each with a unique lowercase key. Lookup compares keys exactly, so a
     * caller's string must match a key here character for character. Renaming a key sends any
     * caller still using the old string to its default icon. The pairs are kept in a List, which
     * preserves the listed order for code that iterates all of them.
     */
    val all: List<Pair<String, ImageVector>> = listOf(
        "folder" to Icons.Filled.Folder,
        "inbox" to Icons.Filled.AllInbox,
        "work" to Icons.Filled.Work,
        "home" to Icons.Filled.Home,
        "star" to Icons.Filled.Star,
        "favorite" to Icons.Filled.Favorite,
        "cart" to Icons.Filled.ShoppingCart,
        "school" to Icons.Filled.School,
        "idea" to Icons.Filled.Lightbulb,
        "flight" to Icons.Filled.Flight,
        "food" to Icons.Filled.Restaurant,
        "fitness" to Icons.Filled.FitnessCenter,
        "music" to Icons.Filled.MusicNote,
        "art" to Icons.Filled.Palette,
        "pets" to Icons.Filled.Pets,
        "cake" to Icons.Filled.Cake,
        "event" to Icons.Filled.Event,
        "money" to Icons.Filled.Savings,
        "code" to Icons.Filled.Code,
        "tools" to Icons.Filled.Build,
        "book" to Icons.Filled.MenuBook,
        "people" to Icons.Filled.Groups,
        "person" to Icons.Filled.Person,
        "world" to Icons.Filled.Public,
        "bolt" to Icons.Filled.Bolt,
        "car" to Icons.Filled.DirectionsCar,
        "computer" to Icons.Filled.Computer,
        "games" to Icons.Filled.SportsEsports,
        "movie" to Icons.Filled.Movie,
        "health" to Icons.Filled.LocalHospital,
        "spa" to Icons.Filled.Spa,
    )

    /**
     * Runs a linear search and returns the icon of the first pair whose key equals key, or default
     * if none matches. A null key never matches, because every stored key is non-null. For
     * example, byKey("food", d) gives Icons.Filled.Restaurant, while byKey("Food", d) and
     * byKey(null, d) both give d, since the comparison is case-sensitive.
     */
    fun byKey(key: String?, default: ImageVector): ImageVector =
        all.firstOrNull { it.first == key }?.second ?: default
}
