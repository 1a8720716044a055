/*
 * How a reminder recurs; clearing the reminder time also resets this to NONE.
 */
package ru.galrira.echo.data

enum class Repeat { NONE, DAILY, WEEKLY, MONTHLY }
