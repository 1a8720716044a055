package ru.galrira.echo.data

/** Actions a rule can take. */
enum class RuleAction { MOVE, REMIND, PIN }
