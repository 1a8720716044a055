/*
 * Lists the gradient bubble skins, each holding start and end color values for a light and a dark
 * theme as Long constants.
 */
package ru.galrira.echo.data

/** A decorative gradient bubble skin. */
enum class BubbleStyle(
    val lightStart: Long, val lightEnd: Long,
    val darkStart: Long,  val darkEnd: Long,
) {
    /**
     * NONE sets all four color values to zero.
     */
    NONE(0, 0, 0, 0),
    VIOLET(0xFFE7DEFF, 0xFFD8E4FF, 0xFF6F4AE6, 0xFFB04FE0),
    SKY(0xFFD6ECFF, 0xFFE5DEFF, 0xFF3A8EE6, 0xFF6F4AE6),
    LAGOON(0xFFD3F5E6, 0xFFD2E9FC, 0xFF1FA68B, 0xFF3A8EE6),
    LIME(0xFFE4F7C8, 0xFFCFF3DD, 0xFF3FA650, 0xFF2AABBD),
    PEACH(0xFFFFEBC9, 0xFFFFDCD6, 0xFFE8892B, 0xFFE0524F),
    SUNSET(0xFFFFE0EC, 0xFFFFEBD2, 0xFFE0559A, 0xFFF08A4B),
}
