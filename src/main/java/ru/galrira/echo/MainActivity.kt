/*
 * Sets the app locale before anything else, reads the lock setting when the activity is created,
 * passes audio sent by other apps to import, and hosts one Compose tree. The lock state is a
 * Compose mutable state written by onCreate, onStart, unlock and the pre-Android-11 result
 * callback, so the UI switches between the lock screen and the content as soon as it changes.
 * EchoRoot collects settings flows for theme, setup, bubbles, animations and lock. It picks the
 * screen from a saved Screen value, and back navigation moves to that screen's parent. An open
 * note is an animated layer drawn over the notes list.
 */
package ru.galrira.echo

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import ru.galrira.echo.data.Settings
import ru.galrira.echo.data.Transfer
import ru.galrira.echo.ui.LegalScreen
import ru.galrira.echo.ui.LocalAnimations
import ru.galrira.echo.ui.LockScreen
import ru.galrira.echo.ui.NoteScreen
import ru.galrira.echo.ui.NotesScreen
import ru.galrira.echo.ui.SettingsAppearanceScreen
import ru.galrira.echo.ui.SettingsDataScreen
import ru.galrira.echo.ui.SettingsFoldersScreen
import ru.galrira.echo.ui.SettingsGesturesScreen
import ru.galrira.echo.ui.SettingsLanguageScreen
import ru.galrira.echo.ui.SettingsRecognitionScreen
import ru.galrira.echo.ui.SettingsRulesScreen
import ru.galrira.echo.ui.SettingsScreen
import ru.galrira.echo.ui.SettingsStorageScreen
import ru.galrira.echo.ui.SettingsThemeScreen
import ru.galrira.echo.ui.SetupScreen
import ru.galrira.echo.ui.TrashScreen
import ru.galrira.echo.ui.theme.EchoTheme
import ru.galrira.echo.ui.theme.resolve
import ru.galrira.echo.ui.theme.schemeColorsMap

/**
 * Single activity for the whole app. Navigation is kept as Compose state inside EchoRoot, not as
 * separate activities.
 */
class MainActivity : ComponentActivity() {

    /** Приложение заблокировано до снятия замка. */
    private val locked = mutableStateOf(false)

    /** Идёт системный ввод замка — чтобы не открыть диалог вторично. */
    private var authenticating = false

    /** Когда убрали с экрана — для срока «заблокировать спустя…». */
    private var leftAt = 0L

    /** Локаль приложения по сохранённому тегу, иначе системная. */
    override fun attachBaseContext(base: Context) {
        // A null tag means no language was chosen, so the base context is used unchanged and the
        // system locale applies.
        val tag = Settings.savedAppLanguage(base)
        if (tag == null) {
            super.attachBaseContext(base)
            return
        }
        val locale = Locale.forLanguageTag(tag)
        // The locale also becomes the JVM default, so Locale-dependent formatting follows the
        // chosen language and not only resources.
        Locale.setDefault(locale)
        // The base configuration is copied so that only the context passed to super sees the new
        // locale.
        val config = Configuration(base.resources.configuration).apply { setLocale(locale) }
        super.attachBaseContext(base.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = EchoApp.from(this)
        // Locked at start only if the setting is on and AppLock reports it is available. The
        // prompt itself is not shown here; onStart runs next and calls unlock when locked is true.
        locked.value = app.settings.appLock.value && AppLock.available(this)
        // Аудио из «Поделиться» (другое приложение прислало файл в Эхо). Берётся
        // только при холодном старте: при повороте запуск пришёл бы во второй раз.
        if (savedInstanceState == null) takeSharedAudio(intent)
        // EchoRoot reads locked, so any later change to it recomposes the tree.
        setContent { EchoRoot() }
    }

    // Эхо уже открыто — и ему прислали ещё аудио.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is handled directly and is not stored with setIntent.
        takeSharedAudio(intent)
    }

    override fun onStart() {
        super.onStart()
        val app = EchoApp.from(this)
        // Turning the setting off, or losing availability, clears the lock on the next start.
        if (!app.settings.appLock.value || !AppLock.available(this)) {
            locked.value = false
            return
        }
        // Возврат после отсутствия дольше 30 секунд — снова заблокировать.
        if (leftAt != 0L && SystemClock.elapsedRealtime() - leftAt > 30_000L) {
            locked.value = true
        }
        // This also runs when the lock is still on from an earlier cancelled prompt, so each
        // return to the foreground prompts again.
        if (locked.value) unlock()
    }

    override fun onStop() {
        // Recorded on every stop, so the 30-second window is measured from the last time the
        // activity left the screen.
        leftAt = SystemClock.elapsedRealtime()
        super.onStop()
    }

    /** Системный ввод замка. */
    private fun unlock() {
        // Both the callback below and onActivityResult reset the flag. A failed attempt leaves
        // locked true, and the LockScreen button can call unlock again.
        if (authenticating) return
        authenticating = true
        AppLock.authenticate(this, getString(R.string.app_lock_title)) { success ->
            authenticating = false
            if (success) locked.value = false
        }
    }

    // До Android 11: результат системного ввода замка приходит сюда.
    @Deprecated("Результат экрана подтверждения пароля на Android до 11")
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result carrying AppLock's request code touches the lock; other results are
        // ignored here.
        if (requestCode == AppLock.REQUEST_CONFIRM) {
            authenticating = false
            if (resultCode == RESULT_OK) locked.value = false
        }
    }

    /**
     * Аудио, присланное другим приложением через «Открыть с помощью» / «Открыть в
     * Эхо» (VIEW) или «Поделиться» (SEND / SEND_MULTIPLE) — передаётся на импорт.
     */
    private fun takeSharedAudio(intent: Intent?) {
        // A null intent or any other action is ignored and does not change the intent.
        intent ?: return
        val uris = ArrayList<Uri>()
        when (intent.action) {
            Intent.ACTION_VIEW -> intent.data?.let(uris::add)
            Intent.ACTION_SEND -> streamUri(intent)?.let(uris::add)
            // A SEND_MULTIPLE without streams adds nothing, and the empty list still reaches
            // importAudio.
            Intent.ACTION_SEND_MULTIPLE -> uris += streamUris(intent)
            else -> return
        }
        // Разобрали — сбрасываем действие, чтобы этот же запуск не разобрали снова.
        intent.action = Intent.ACTION_MAIN
        // Import runs with this activity as context, once per handled intent.
        Transfer.importAudio(this, uris)
    }

    /** Один поток (SEND) — разными способами на старых и новых Android. */
    private fun streamUri(intent: Intent): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // TIRAMISU is API 33, where the typed overload is available; older versions use the
            // untyped call.
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_STREAM)
        }

    /** Несколько потоков (SEND_MULTIPLE) — разными способами на старых и новых Android. */
    private fun streamUris(intent: Intent): List<Uri> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A missing extra becomes an empty list, so callers never see null.
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: emptyList()
        } else {
            @Suppress("DEPRECATION") intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) ?: emptyList()
        }

    @Composable
    private fun EchoRoot() {
        val app = EchoApp.from(this)
        // Each flow is collected only while the lifecycle is at least STARTED, and every change
        // recomposes EchoRoot.
        val schemeMode by app.settings.scheme.collectAsStateWithLifecycle()
        val paletteName by app.settings.palette.collectAsStateWithLifecycle()
        val setupDone by app.settings.setupDone.collectAsStateWithLifecycle()
        val bubbles by app.settings.bubbles.collectAsStateWithLifecycle()
        val animations by app.settings.animations.collectAsStateWithLifecycle()
        // The saved mode is turned into a concrete scheme using the system dark flag. getValue
        // throws if the resolved scheme has no entry in schemeColorsMap.
        val scheme = schemeMode.resolve(isSystemInDarkTheme())
        val dark = schemeColorsMap.getValue(scheme).dark

        // Значки строки состояния (время, батарея) темнеют на светлом фоне приложения
        // и светлеют на тёмном — чтобы оставались видны по всем темам.
        DisposableEffect(dark) {
            // The effect is keyed on dark, so bar styles are set again only when the theme's
            // darkness flips. The empty onDispose is enough because the next run overwrites the
            // styles.
            enableEdgeToEdge(
                statusBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                navigationBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            )
            onDispose { }
        }

        // Скриншоты и превью в «Недавних» блокируем, только пока включён замок.
        val appLock by app.settings.appLock.collectAsStateWithLifecycle()
        DisposableEffect(appLock) {
            // The flag follows the setting live, not only the locked state, so it stays on while
            // the app is unlocked.
            if (appLock) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            onDispose { }
        }

        // Экран и открытая запись переживают пересоздание активности —
        // иначе приложение бы выкидывало обратно на список записей.
        var screen by rememberSaveable { mutableStateOf(Screen.NOTES) }
        // null means no note is shown over the list. The query travels with the id to NoteScreen.
        var openNote: String? by rememberSaveable { mutableStateOf(null) }
        var openNoteQuery by rememberSaveable { mutableStateOf("") }
        EchoTheme(scheme, paletteName, bubbles) {
            CompositionLocalProvider(LocalAnimations provides animations) {
            Surface(color = MaterialTheme.colorScheme.background, modifier = Modifier.fillMaxSize()) {
                // «Назад» ведёт на экран-родитель; на Главном — системное поведение.
                BackHandler(enabled = setupDone && screen != Screen.NOTES) { screen = screen.parent }
                // A shared lambda passed to every child screen, matching what the back handler
                // does.
                val back: () -> Unit = { screen = screen.parent }
                when {
                    // Пока не пройдено первое приветствие — экран настройки.
                    !setupDone -> SetupScreen(onComplete = { app.settings.setSetupDone() })
                    // Замок: приложение скрыто, пока замок не снимут.
                    locked.value -> LockScreen(onUnlock = ::unlock)
                    else -> when (screen) {
                        // Главный экран: список записей, поверх него — открытая запись.
                        Screen.NOTES -> Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The query is stored before the id, so NoteScreen gets the matching
                            // query in the same recomposition that opens it.
                            NotesScreen(
                                onSettings = { screen = Screen.SETTINGS },
                                onOpenNote = { id, query ->
                                    openNoteQuery = query
                                    openNote = id
                                },
                            )
                            // Окно записи выезжает сбоку на четверть ширины с проявлением
                            // за 180 мс; без анимаций появляется сразу.
                            val slideIn = if (animations) {
                                // The offset lambda takes the full width; for example, a width of
                                // 1080 px makes the window start 270 px to the side.
                                slideInHorizontally(tween(180)) { it / 4 } + fadeIn(tween(180))
                            } else {
                                EnterTransition.None
                            }
                            val slideOut = if (animations) {
                                slideOutHorizontally(tween(180)) { it / 4 } + fadeOut(tween(180))
                            } else {
                                ExitTransition.None
                            }
                            // The notes list stays composed under the note, so its state survives
                            // while a note is open. Back on this screen is not handled above, so
                            // only onBack clears openNote here.
                            AnimatedVisibility(
                                visible = openNote != null,
                                enter = slideIn,
                                exit = slideOut,
                            ) {
                                // Держим последний id, чтобы запись оставалась видна,
                                // пока окно уезжает.
                                var noteId by remember { mutableStateOf("") }
                                // noteId is updated during composition while openNote is non-null.
                                // After openNote becomes null, the last id stays, so the exit
                                // animation still shows the note.
                                openNote?.let { noteId = it }
                                // The empty check covers only a composition where openNote is
                                // already null and noteId was never set.
                                if (noteId.isNotEmpty()) {
                                    NoteScreen(
                                        noteId = noteId,
                                        query = openNoteQuery,
                                        onBack = { openNote = null },
                                    )
                                }
                            }
                        }
                        // Each callback only changes screen; leaving this screen goes through back
                        // to its parent.
                        Screen.SETTINGS -> SettingsScreen(
                            onBack = back,
                            onRecognition = { screen = Screen.RECOGNITION },
                            onAppearance = { screen = Screen.APPEARANCE },
                            onGestures = { screen = Screen.GESTURES },
                            onFolders = { screen = Screen.FOLDERS },
                            onRules = { screen = Screen.RULES },
                            onLanguage = { screen = Screen.LANGUAGE },
                            onStorage = { screen = Screen.STORAGE },
                            onTrash = { screen = Screen.TRASH },
                            onData = { screen = Screen.DATA },
                            onPrivacy = { screen = Screen.PRIVACY },
                            onTerms = { screen = Screen.TERMS },
                            onLicenses = { screen = Screen.LICENSES },
                        )
                        Screen.RECOGNITION -> SettingsRecognitionScreen(back)
                        Screen.APPEARANCE -> SettingsAppearanceScreen(
                            onBack = back,
                            onOpenTheme = { screen = Screen.THEME },
                        )
                        Screen.THEME -> SettingsThemeScreen(back)
                        Screen.GESTURES -> SettingsGesturesScreen(back)
                        Screen.FOLDERS -> SettingsFoldersScreen(back)
                        Screen.RULES -> SettingsRulesScreen(back)
                        Screen.LANGUAGE -> SettingsLanguageScreen(back)
                        Screen.STORAGE -> SettingsStorageScreen(back)
                        Screen.TRASH -> TrashScreen(back)
                        Screen.DATA -> SettingsDataScreen(back)
                        // The three legal pages share one screen that shows a title resource and a
                        // body resource.
                        Screen.PRIVACY -> LegalScreen(R.string.privacy_title, R.string.privacy_body, back)
                        Screen.TERMS -> LegalScreen(R.string.terms_title, R.string.terms_body, back)
                        Screen.LICENSES -> LegalScreen(R.string.licenses_title, R.string.licenses_body, back)
                    }
                }
            }
            }
        }
    }
}
