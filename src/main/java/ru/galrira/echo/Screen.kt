/*
 * Lists the app's screens and maps each to its back target through parent, forming a tree rooted
 * at NOTES. Most screens go back to SETTINGS, which goes back to NOTES; THEME goes back to
 * APPEARANCE, so leaving THEME takes two back steps to reach SETTINGS.
 */
package ru.galrira.echo

/**
 * Навигация: дерево экранов; [parent] — экран, на который ведёт «Назад».
 */
enum class Screen {
    /** Home — журнал записей. */
    NOTES,

    /** Настройки. */
    SETTINGS,

    /** Recognition — распознавание (внутри настроек). */
    RECOGNITION,

    /** Appearance — оформление (внутри настроек). */
    APPEARANCE,

    /** Theme — редактор темы (внутри оформления). */
    THEME,

    /** Gestures — назначение жестов. */
    GESTURES,

    /** Folders — папки. */
    FOLDERS,

    /** Cleanup — правила авто-очистки. */
    RULES,

    /** Language — выбор языка интерфейса. */
    LANGUAGE,

    /** Storage — память. */
    STORAGE,

    /** Data — данные пользователя. */
    DATA,

    /** Trash — «Корзина». */
    TRASH,

    /** Privacy policy (read-only). */
    PRIVACY,

    /** Terms of use (read-only). */
    TERMS,

    /** Open-source licenses (read-only). */
    LICENSES;

    /** Экран, на который ведёт «Назад». */
    val parent: Screen
        get() = when (this) {
            // NOTES is its own parent, so a caller can spot the root when parent equals the
            // current screen.
            NOTES -> NOTES        // back noop
            SETTINGS -> NOTES
            THEME -> APPEARANCE
            // The when has no else, so a new entry fails to compile until it is given a parent
            // here.
            PRIVACY, LANGUAGE, DATA, TRASH, STORAGE, RULES, FOLDERS, GESTURES, APPEARANCE, RECOGNITION, TERMS, LICENSES ->
                SETTINGS
        }
}
