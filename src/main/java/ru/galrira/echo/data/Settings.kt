/*
 * Keeps user preferences in a private SharedPreferences file and mirrors each one in a
 * MutableStateFlow exposed read-only, so every collector sees a change at once. Each flow is
 * seeded from the stored value at construction and falls back to a default when the key is missing
 * or, for enums, holds a name that no longer matches a constant. Every setter writes with the
 * asynchronous apply() and then assigns the flow, so in-memory state changes before the disk write
 * finishes. Gesture actions are kept under one key per gesture and assembled into a GestureConfig.
 * resetAll removes a fixed set of keys and puts matching defaults back into the flows.
 */
package ru.galrira.echo.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Настройки в SharedPreferences. State-based — менять можно где угодно
 * и оно сразу отражается во всех открытых экранах.
 */
class Settings(context: Context) {

    /**
     * The file name must match the one in savedAppLanguage, or that companion function would read
     * a different file.
     */
    private val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /**
     * Property initializers run top to bottom, so prefs must stay declared above every flow that
     * reads it here and through readGestures.
     */
    private val _scheme = MutableStateFlow(readEnum(KEY_SCHEME, Look.SYSTEM.scheme))
    val scheme: StateFlow<AppScheme> = _scheme.asStateFlow()

    private val _palette = MutableStateFlow(readEnum(KEY_PALETTE, Look.SYSTEM.palette))
    val palette: StateFlow<Palette> = _palette.asStateFlow()

    private val _bubbles = MutableStateFlow(readEnum(KEY_BUBBLES, Look.SYSTEM.bubbles))
    val bubbles: StateFlow<BubbleStyle> = _bubbles.asStateFlow()

    private val _wallpaper = MutableStateFlow(
        prefs.getInt(KEY_WALLPAPER, Look.SYSTEM.wallpaper)
    )
    val wallpaper: StateFlow<Int> = _wallpaper.asStateFlow()

    private val _language = MutableStateFlow(prefs.getString(KEY_LANGUAGE, null))
    val language: StateFlow<String?> = _language.asStateFlow()

    private val _modelId = MutableStateFlow(prefs.getString(KEY_MODEL, null))
    val modelId: StateFlow<String?> = _modelId.asStateFlow()

    private val _autoTranscribe = MutableStateFlow(prefs.getBoolean(KEY_AUTO, true))
    val autoTranscribe: StateFlow<Boolean> = _autoTranscribe.asStateFlow()

    private val _keepAudio = MutableStateFlow(prefs.getBoolean(KEY_KEEP_AUDIO, true))
    val keepAudio: StateFlow<Boolean> = _keepAudio.asStateFlow()

    /**
     * A negative stored value is clamped, so -3 reads back as 0.
     */
    private val _allPosition = MutableStateFlow(prefs.getInt(KEY_ALL_POSITION, 0).coerceAtLeast(0))
    val allPosition: StateFlow<Int> = _allPosition.asStateFlow()

    /**
     * Int.MIN_VALUE serves as the "key absent" sentinel, which lets any ordinary int be stored
     * while a missing key still reads as null.
     */
    private val _allWallpaper = MutableStateFlow(
        prefs.getInt(KEY_ALL_WALLPAPER, Int.MIN_VALUE).let { if (it == Int.MIN_VALUE) null else it }
    )
    val allWallpaper: StateFlow<Int?> = _allWallpaper.asStateFlow()

    /** Анимации переключения экранов и появления блоков. */
    private val _animations = MutableStateFlow(prefs.getBoolean(KEY_ANIMATIONS, true))
    val animations: StateFlow<Boolean> = _animations.asStateFlow()

    /** Как выглядят вкладки: иконка + текст, только текст или только иконка. */
    private val _tabStyle = MutableStateFlow(readEnum(KEY_TAB_STYLE, TabStyle.ICON_TEXT))
    val tabStyle: StateFlow<TabStyle> = _tabStyle.asStateFlow()

    /** Иконка вкладки «Все»; null — обычная иконка. */
    private val _allIcon = MutableStateFlow(prefs.getString(KEY_ALL_ICON, null))
    val allIcon: StateFlow<String?> = _allIcon.asStateFlow()

    /** Действия строки заметки по каждому жесту. */
    private val _gestures = MutableStateFlow(readGestures())
    val gestures: StateFlow<GestureConfig> = _gestures.asStateFlow()

    /** Экран первого запуска пройден (или пропущен) — повторно больше не показывать. */
    private val _setupDone = MutableStateFlow(prefs.getBoolean(KEY_SETUP_DONE, false))
    val setupDone: StateFlow<Boolean> = _setupDone.asStateFlow()

    /** Подсказка скрыта. */
    private val _hintDismissed = MutableStateFlow(prefs.getBoolean(KEY_HINT_DISMISSED, false))
    val hintDismissed: StateFlow<Boolean> = _hintDismissed.asStateFlow()

    /** Блокировка приложения. */
    private val _appLock = MutableStateFlow(prefs.getBoolean(KEY_APP_LOCK, false))
    val appLock: StateFlow<Boolean> = _appLock.asStateFlow()

    /**
     * Язык интерфейса. null — язык устройства (системный); иначе код локали.
     */
    private val _appLanguage = MutableStateFlow(prefs.getString(KEY_APP_LANGUAGE, null))
    val appLanguage: StateFlow<String?> = _appLanguage.asStateFlow()

    /**
     * Enums are stored by constant name and read back by readEnum, so renaming a constant makes
     * the saved choice fall back to its default.
     */
    fun setScheme(value: AppScheme) {
        prefs.edit().putString(KEY_SCHEME, value.name).apply()
        _scheme.value = value
    }

    fun setPalette(value: Palette) {
        prefs.edit().putString(KEY_PALETTE, value.name).apply()
        _palette.value = value
    }

    fun setBubbles(value: BubbleStyle) {
        prefs.edit().putString(KEY_BUBBLES, value.name).apply()
        _bubbles.value = value
    }

    fun setWallpaper(value: Int) {
        prefs.edit().putInt(KEY_WALLPAPER, value).apply()
        _wallpaper.value = value
    }

    /** Применить готовый "образ" сразу целиком. */
    fun applyLook(look: Look) {
        setScheme(look.scheme)
        setPalette(look.palette)
        setBubbles(look.bubbles)
        setWallpaper(look.wallpaper)
    }

    fun setLanguage(value: String) {
        prefs.edit().putString(KEY_LANGUAGE, value).apply()
        _language.value = value
    }

    /**
     * The Editor treats putString with null like remove, so clearing the model id reads back as
     * null after a restart.
     */
    fun setModelId(value: String?) {
        prefs.edit().putString(KEY_MODEL, value).apply()
        _modelId.value = value
    }

    fun setAutoTranscribe(value: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO, value).apply()
        _autoTranscribe.value = value
    }

    fun setKeepAudio(value: Boolean) {
        prefs.edit().putBoolean(KEY_KEEP_AUDIO, value).apply()
        _keepAudio.value = value
    }

    /**
     * The same clamp is applied to the stored and emitted value, so -1 is kept as 0 in both
     * places.
     */
    fun setAllPosition(value: Int) {
        prefs.edit().putInt(KEY_ALL_POSITION, value.coerceAtLeast(0)).apply()
        _allPosition.value = value.coerceAtLeast(0)
    }

    /**
     * Null removes the key rather than storing the sentinel, so the initializer above maps the
     * absence back to null.
     */
    fun setAllWallpaper(value: Int?) {
        prefs.edit().run {
            if (value == null) remove(KEY_ALL_WALLPAPER) else putInt(KEY_ALL_WALLPAPER, value)
            apply()
        }
        _allWallpaper.value = value
    }

    fun setAnimations(value: Boolean) {
        prefs.edit().putBoolean(KEY_ANIMATIONS, value).apply()
        _animations.value = value
    }

    fun setTabStyle(value: TabStyle) {
        prefs.edit().putString(KEY_TAB_STYLE, value.name).apply()
        _tabStyle.value = value
    }

    fun setAllIcon(value: String?) {
        prefs.edit().run {
            if (value == null) remove(KEY_ALL_ICON) else putString(KEY_ALL_ICON, value)
            apply()
        }
        _allIcon.value = value
    }

    /**
     * Сброс настроек приложения к заводским значениям — только их, без
     * удаления данных. Язык распознавания, модель, пройденный первый запуск
     * и блокировка приложения остаются как есть.
     */
    fun resetAll() {
        // The legacy swipe key and every per-gesture key are removed together, so readGestures
        // yields pure defaults on the next launch; keys not listed here are left untouched.
        prefs.edit().run {
            val keys = mutableListOf(
                KEY_SCHEME, KEY_PALETTE, KEY_BUBBLES, KEY_WALLPAPER,
                KEY_AUTO, KEY_KEEP_AUDIO, KEY_SWIPE,
                KEY_ALL_POSITION, KEY_ALL_WALLPAPER, KEY_ALL_ICON,
                KEY_ANIMATIONS, KEY_TAB_STYLE, KEY_APP_LANGUAGE, KEY_HINT_DISMISSED
            ) + NoteGesture.entries.map { gestureKey(it) }
            keys.forEach { remove(it) }
            apply()
        }
        // These values must mirror the initializer defaults above, or the state right after a
        // reset would differ from the state after a restart.
        _scheme.value = Look.SYSTEM.scheme
        _palette.value = Look.SYSTEM.palette
        _bubbles.value = Look.SYSTEM.bubbles
        _wallpaper.value = Look.SYSTEM.wallpaper
        _autoTranscribe.value = true
        _keepAudio.value = true
        _allPosition.value = 0
        _allWallpaper.value = null
        _allIcon.value = null
        _animations.value = true
        _tabStyle.value = TabStyle.ICON_TEXT
        _appLanguage.value = null
        _hintDismissed.value = false
        _gestures.value = GestureConfig()
    }

    fun setGesture(gesture: NoteGesture, action: GestureAction) {
        prefs.edit().putString(gestureKey(gesture), action.name).apply()
        // The whole config is replaced, which lets StateFlow emit; it skips the emission when the
        // new config equals the current one.
        _gestures.value = _gestures.value.with(gesture, action)
    }

    /**
     * For example DOUBLE_TAP becomes "gesture_double_tap"; resetAll builds its key list with this
     * same function, so both stay in step.
     */
    private fun gestureKey(g: NoteGesture) = "gesture_${g.name.lowercase()}"

    /**
     * The swipe default is migrated from the old single setting only when it holds exactly
     * "DELETE"; any other old value falls back to the built-in default.
     */
    private fun readGestures(): GestureConfig {
        val def = GestureConfig()
        // старая настройка свайпа, если уже была задана
        val legacySwipe = if (prefs.getString(KEY_SWIPE, null) == "DELETE")
            GestureAction.DELETE else def.swipe
        // A valid per-gesture key always takes precedence, so the legacy value matters only until
        // the swipe gesture is set once.
        return GestureConfig(
            tap = readGesture(NoteGesture.TAP, def.tap),
            doubleTap = readGesture(NoteGesture.DOUBLE_TAP, def.doubleTap),
            swipe = readGesture(NoteGesture.SWIPE, legacySwipe),
            swipeRight = readGesture(NoteGesture.SWIPE_RIGHT, def.swipeRight),
            longPress = readGesture(NoteGesture.LONG_PRESS, def.longPress)
        )
    }

    /**
     * A missing key becomes "", which valueOf rejects, so missing and unknown names both end up as
     * the given default.
     */
    private fun readGesture(g: NoteGesture, default: GestureAction): GestureAction =
        runCatching { GestureAction.valueOf(prefs.getString(gestureKey(g), null) ?: "") }
            .getOrDefault(default)

    fun setSetupDone() {
        prefs.edit().putBoolean(KEY_SETUP_DONE, true).apply()
        _setupDone.value = true
    }

    fun setHintDismissed(value: Boolean) {
        prefs.edit().putBoolean(KEY_HINT_DISMISSED, value).apply()
        _hintDismissed.value = value
    }

    fun setAppLock(value: Boolean) {
        prefs.edit().putBoolean(KEY_APP_LOCK, value).apply()
        _appLock.value = value
    }

    /**
     * The function is inline with a reified type parameter, because enumValueOf needs the concrete
     * enum type at the call site.
     */
    private inline fun <reified T : Enum<T>> readEnum(key: String, default: T): T =
        prefs.getString(key, null)
            ?.let { runCatching { enumValueOf<T>(it) }.getOrNull() }
            ?: default

    /**
     * Null removes the key, and both the flow and savedAppLanguage then report null, meaning the
     * device language.
     */
    fun setAppLanguage(code: String?) {
        prefs.edit().run {
            if (code == null) remove(KEY_APP_LANGUAGE) else putString(KEY_APP_LANGUAGE, code)
            apply()
        }
        _appLanguage.value = code
    }

    companion object {
        private const val KEY_SCHEME = "scheme"
        private const val KEY_PALETTE = "palette"
        private const val KEY_BUBBLES = "bubbles"
        private const val KEY_WALLPAPER = "wallpaper"
        private const val KEY_LANGUAGE = "speech_language"
        private const val KEY_MODEL = "speech_model"
        private const val KEY_AUTO = "auto_transcribe"
        private const val KEY_KEEP_AUDIO = "keep_audio"
        /**
         * This key is only read for migration in readGestures and removed in resetAll; nothing
         * here writes it.
         */
        private const val KEY_SWIPE = "swipe_action"
        private const val KEY_SETUP_DONE = "setup_done"
        private const val KEY_ALL_POSITION = "all_position"
        private const val KEY_ALL_WALLPAPER = "all_wallpaper"
        private const val KEY_ALL_ICON = "all_icon"
        private const val KEY_ANIMATIONS = "animations"
        private const val KEY_TAB_STYLE = "tab_style"
        private const val KEY_HINT_DISMISSED = "hint_dismissed"
        private const val KEY_APP_LOCK = "app_lock"
        private const val KEY_APP_LANGUAGE = "app_language"

        /**
         * Язык, сохранённый пользователем, — читается напрямую из
         * SharedPreferences, без экземпляра Settings.
         * null — язык устройства.
         */
        fun savedAppLanguage(context: Context): String? =
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString(KEY_APP_LANGUAGE, null)
    }
}

const val CUSTOM_WALLPAPER_BASE = 1000

const val WALLPAPER_NONE = -1
