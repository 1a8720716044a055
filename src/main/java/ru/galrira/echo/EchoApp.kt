package ru.galrira.echo

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import ru.galrira.echo.data.NoteRepository
import ru.galrira.echo.data.RuleRepository
import ru.galrira.echo.data.Settings
import ru.galrira.echo.remind.Reminders
import ru.galrira.echo.stt.Catalog
import ru.galrira.echo.stt.ModelStore
import ru.galrira.echo.stt.Transcriber
import ru.galrira.echo.ui.wallpaper.CustomWallpapers

/**
 * Приложение Эхо: держит настройки, заметки и правила в одном экземпляре на процесс
 * и при старте запускает модели, очередь расшифровки, обои, каналы уведомлений и напоминания.
 */
class EchoApp : Application() {

    /** Настройки приложения. */
    val settings: Settings by lazy { Settings(this) }

    /** Заметки и папки. */
    val notes: NoteRepository by lazy { NoteRepository(this) }

    /** Правила авторазбора. */
    val rules: RuleRepository by lazy { RuleRepository(this) }

    override fun onCreate() {
        super.onCreate()
        ModelStore.init(this)
        Transcriber.init(this)
        CustomWallpapers.init(filesDir)
        // Канал записи — для уведомления службы записи, без звука; канал напоминаний — всплывающий.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannels(listOf(
            NotificationChannel("record", getString(R.string.channel_record), NotificationManager.IMPORTANCE_LOW),
            NotificationChannel("remind", getString(R.string.channel_remind), NotificationManager.IMPORTANCE_HIGH),
        ))
        // Сохранённые напоминания снова ставятся в будильники, прошедшие показываются сразу.
        Reminders.sync(this)
    }

    /** Язык речи: выбранный пользователем, иначе язык устройства. */
    fun speechLanguage(): String = settings.language.value ?: Catalog.deviceLanguage()

    /**
     * Смена языка речи. Если выбранная модель его не знает, берётся установленная модель,
     * которая знает, или никакая; затем ожидающие заметки снова ставятся в очередь.
     */
    fun chooseLanguage(code: String) {
        settings.setLanguage(code)
        val model = Catalog.byId(settings.modelId.value)
        if (model != null && !model.supports(code)) {
            settings.setModelId(Catalog.modelsFor(code).firstOrNull { ModelStore.isReady(it) }?.id)
        }
        Transcriber.enqueuePending()
    }

    companion object {
        /** Приложение по любому контексту. */
        fun from(context: Context): EchoApp = context.applicationContext as EchoApp
    }
}
