/*
 * Accent colour choices, one of which each Look preset picks.
 */
package ru.galrira.echo.data

enum class Palette { BLUE, PINK, GREEN, PURPLE, ORANGE, TEAL }
