package ru.galrira.echo.data

/**
 * Цветовая схема приложения; хранится в настройках по имени. SYSTEM следует тёмному режиму
 * системы (см. resolve в ui/theme/Theme.kt), остальные заданы в schemeColorsMap. Порядок —
 * как на экране темы.
 */
enum class AppScheme { SYSTEM, DAY, CLASSIC, ARCTIC, NIGHT, DARK }
