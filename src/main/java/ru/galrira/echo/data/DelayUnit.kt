/*
 * Maps minutes, hours and days to their length in milliseconds.
 */
package ru.galrira.echo.data

enum class DelayUnit(val millis: Long) {
    MINUTES(60_000L),
    HOURS(3_600_000L),
    /**
     * 24 hours × 3_600_000 ms = 86_400_000 ms.
     */
    DAYS(86_400_000L),
}
