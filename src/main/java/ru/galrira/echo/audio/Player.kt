package ru.galrira.echo.audio

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val TAG = "EchoPlayer"

/**
 * Одиночный плеер: в каждый момент проигрывается не больше одной записи.
 * Весь state проигрывания живёт в [Player.state].
 */
object Player {

    /** Скорости, по которым листает [cycleSpeed]. */
    val SPEEDS = listOf(1f, 1.5f, 2f, 0.75f)

    private val _state = MutableStateFlow(PlayerState())
    val state: StateFlow<PlayerState> = _state.asStateFlow()

    private var player: MediaPlayer? = null
    private var speed = 1f
    private val handler = Handler(Looper.getMainLooper())

    /** Каждые 100 мс переносит позицию и флаг проигрывания в state. */
    private val tick = object : Runnable {
        override fun run() {
            val p = player ?: return
            _state.value =
                _state.value.copy(playing = p.isPlaying, positionMs = p.currentPosition)
            handler.postDelayed(this, 100)
        }
    }

    /** Открыта эта запись — переключает паузу, иначе играет с начала. */
    fun toggle(noteId: String, file: File) {
        val p = player
        if (p != null && _state.value.noteId == noteId) {
            if (p.isPlaying) p.pause() else p.start()
            applySpeed(p)
            _state.value = _state.value.copy(playing = p.isPlaying)
        } else {
            open(noteId, file, startMs = 0)
        }
    }

    /** Эта запись — прыгнуть в точку и играть, другая — открыть и играть с неё. */
    fun playFrom(noteId: String, file: File, ms: Long) {
        val p = player
        if (p != null && _state.value.noteId == noteId) {
            p.seekTo(ms.toInt().coerceIn(0, p.duration))
            if (!p.isPlaying) p.start()
            applySpeed(p)
            _state.value = _state.value.copy(playing = true, positionMs = p.currentPosition)
        } else {
            open(noteId, file, startMs = ms.toInt())
        }
    }

    private fun open(noteId: String, file: File, startMs: Int) {
        stop()
        try {
            val p = MediaPlayer()
            // Сразу запомнен — если prepare бросит, stop() ниже его отпустит.
            player = p
            p.setDataSource(file.absolutePath)
            p.prepare()
            // Доиграв, плеер остаётся в PlaybackCompleted: оттуда start и seekTo работают,
            // после stop() они бросали бы.
            p.setOnCompletionListener { _state.value = _state.value.copy(playing = false) }
            if (startMs > 0) p.seekTo(startMs.coerceAtMost(p.duration))
            p.start()
            applySpeed(p)
            _state.value = PlayerState(noteId, true, p.currentPosition, p.duration, speed)
            handler.post(tick)
        } catch (e: Exception) {
            // Файл мог исчезнуть/сломаться — проигрыватель не должен валить приложение.
            Log.w(TAG, "не удалось проиграть ${file.name}", e)
            stop()
        }
    }

    /** Прыгнуть на [fraction] (0f..1f) длины. */
    fun seekTo(fraction: Float) {
        val p = player ?: return
        val ms = (p.duration * fraction.coerceIn(0f, 1f)).toInt()
        p.seekTo(ms)
        _state.value = _state.value.copy(positionMs = ms)
    }

    /** Перемотка на [deltaMs] в пределах записи. */
    fun skip(deltaMs: Int) {
        val p = player ?: return
        val ms = (p.currentPosition + deltaMs).coerceIn(0, p.duration)
        p.seekTo(ms)
        _state.value = _state.value.copy(positionMs = ms)
    }

    /** К следующей скорости по кругу — она общая для всех записей. */
    fun cycleSpeed() {
        speed = SPEEDS[(SPEEDS.indexOf(speed) + 1) % SPEEDS.size]
        player?.let(::applySpeed)
        _state.value = _state.value.copy(speed = speed)
    }

    /**
     * Установка playbackParams может запустить проигрывание на паузе —
     * поэтому помнится «играли ли», а после применения, если надо, ставится пауза.
     */
    private fun applySpeed(p: MediaPlayer) {
        runCatching {
            val wasPlaying = p.isPlaying
            p.playbackParams = PlaybackParams().setSpeed(speed)
            if (!wasPlaying && p.isPlaying) p.pause()
        }.onFailure { Log.w(TAG, "скорость не применилась: ${it.message}") }
    }

    /** Остановить и отпустить плеер. */
    fun stop() {
        handler.removeCallbacks(tick)
        player?.let { p ->
            runCatching { p.stop() } // stop может бросить, release нужен в любом случае
            p.release()
        }
        player = null
        // Скорость переживает остановки.
        _state.value = PlayerState(speed = speed)
    }
}
