package ru.galrira.echo.stt

import android.util.Log

import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineNemoEncDecCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig

import java.io.File

import kotlin.coroutines.coroutineContext
import kotlin.math.sqrt

import kotlinx.coroutines.ensureActive

import ru.galrira.echo.audio.FrameReader
import ru.galrira.echo.audio.Wav
import ru.galrira.echo.data.Mark

private const val TAG = "EchoSpeech"

/**
 * Офлайн-распознавание речи на sherpa-onnx. Рекогнайзер один, он пересоздаётся
 * при смене модели или языка.
 *
 * Запись читается кадрами и режется на куски по паузам. Длинная пауза закрывает
 * кусок, и следующий начинается с новой строки. После SOFT_LIMIT_FRAMES кусок
 * закрывается на короткой паузе, после HARD_LIMIT_FRAMES режется без паузы.
 */
object Speech {

    private const val FRAME = 480
    /**
     * 16000 / 480 is about 33.3, truncated, so one frame is 30 ms.
     */
    private const val FRAMES_PER_SEC = 33 // 16000 отсчётов в секунду при кадре в 480
    private const val SHORT_PAUSE_FRAMES = 10 // ~300 мс
    private const val LONG_PAUSE_FRAMES = 66 // ~2 с: кусок закрывается, следующий с новой строки
    private const val SOFT_LIMIT_FRAMES = 396 // ~12 с, дальше режем в ближайшей паузе
    private const val HARD_LIMIT_FRAMES = 825 // ~25 с, дальше режем без паузы
    private const val LEAD_IN_FRAMES = 10 // тишина перед началом речи для сегмента

    private var recognizer: OfflineRecognizer? = null
    private var loadedKey: String? = null

    /**
     * recognizer, release and decode share the object's lock, so release never runs during a
     * decode.
     */
    @Synchronized
    private fun recognizer(model: SpeechModel, language: String): OfflineRecognizer {
        val key = "${model.id}/$language"
        recognizer?.let { existing ->
            if (loadedKey == key) return existing
        }
        // The old native recognizer is freed before the new model loads.
        release()

        val tokens = ModelStore.path(model, Role.TOKENS)
        // Between 1 and 4 threads.
        val threads = Runtime.getRuntime().availableProcessors().coerceIn(1, 4)
        val modelConfig = when (model.engine) {
            Engine.WHISPER -> OfflineModelConfig(
                whisper = OfflineWhisperModelConfig(
                    encoder = ModelStore.path(model, Role.ENCODER),
                    decoder = ModelStore.path(model, Role.DECODER),
                    language = language,
                    task = "transcribe",
                ),
                tokens = tokens, modelType = "whisper", numThreads = threads,
                debug = false, provider = "cpu",
            )
            Engine.TRANSDUCER -> OfflineModelConfig(
                transducer = OfflineTransducerModelConfig(
                    encoder = ModelStore.path(model, Role.ENCODER),
                    decoder = ModelStore.path(model, Role.DECODER),
                    joiner = ModelStore.path(model, Role.JOINER),
                ),
                tokens = tokens, modelType = "nemo_transducer", numThreads = threads,
                debug = false, provider = "cpu",
            )
            Engine.NEMO_CTC -> OfflineModelConfig(
                tokens = tokens, numThreads = threads,
                debug = false, provider = "cpu",
                nemo = OfflineNemoEncDecCtcModelConfig(model = ModelStore.path(model, Role.MODEL)),
            )
        }
        val config = OfflineRecognizerConfig(
            featConfig = FeatureConfig(),
            modelConfig = modelConfig,
        )
        return OfflineRecognizer(assetManager = null, config = config).also {
            recognizer = it
            loadedKey = key
        }
    }

    @Synchronized
    fun release() {
        recognizer?.release()
        recognizer = null
        loadedKey = null
    }

    /** Распознаёт WAV целиком и возвращает привязанный к нему текст. Вызывать вне главного потока. */
    suspend fun transcribeFile(
        model: SpeechModel,
        language: String,
        wav: File,
        onProgress: (Float) -> Unit,
    ): Transcript {
        // Two bytes per 16-bit sample, then whole frames only; a partial last frame is dropped.
        // For example, 960000 data bytes give 480000 samples, which is 1000 frames.
        val totalFrames = (Wav.dataBytes(wav) / 2 / FRAME).toInt()
        // A file with less than one frame returns an empty transcript without loading a model.
        if (totalFrames <= 0) return Transcript("", emptyList())
        val engine = recognizer(model, language)

        // Первый проход: уровень (RMS) каждого кадра.
        val levels = FloatArray(totalFrames)
        val frame = ShortArray(FRAME)
        FrameReader(wav, FRAME).use { reader ->
            var i = 0
            while (i < totalFrames && reader.next(frame, 0)) {
                var sum = 0.0
                for (s in 0 until FRAME) sum += frame[s].toDouble() * frame[s]
                levels[i] = sqrt(sum / FRAME).toFloat()
                i++
            }
        }
        val sorted = levels.copyOf(totalFrames)
        sorted.sort()
        // Порог: уровень шума на 20-м процентиле с запасом 2.5, но не ниже 100.
        val floor = sorted[(totalFrames * 0.2f).toInt()]
        // For example, floor 60 gives 150, and floor 30 gives 100.
        val threshold = maxOf(floor * 2.5f, 100f)
        Log.i(TAG, "кадров $totalFrames, шум $floor, порог $threshold")

        // Второй проход: куски по паузам. Времена меток считаются по номеру кадра.
        // Текст склеивается в одну строку, метки хранят смещения символов и время
        // каждого куска.
        val text = StringBuilder()
        val marks = mutableListOf<Mark>()
        // Sized for HARD_LIMIT_FRAMES. Emit resets bufFrames when that limit is reached, and
        // silence is trimmed to LEAD_IN_FRAMES, so the read offset always stays inside the buffer.
        val buf = ShortArray(HARD_LIMIT_FRAMES * FRAME)
        var bufFrames = 0
        var pauseFrames = 0
        var speaking = false
        var absFrame = 0
        // Кусок, закрытый длинной паузой, отделяет следующий переносом строки.
        var pendingNewLine = false

        fun emit(longPause: Boolean) {
            if (speaking && bufFrames > 0) {
                val piece = decode(engine, buf, bufFrames * FRAME)
                if (piece.isNotEmpty()) {
                    if (text.isNotEmpty()) text.append(if (pendingNewLine) '\n' else ' ')
                    val start = text.length
                    // A piece is capitalised at the very start and after a line break.
                    if (text.isEmpty() || pendingNewLine) {
                        text.append(piece.replaceFirstChar { it.uppercase() })
                    } else {
                        text.append(piece)
                    }
                    // This is the first frame held in the buffer, so fromMs is the piece's start time
                    // and includes any lead-in silence. For example, absFrame 400 and bufFrames
                    // 100 give fromMs = 300·480·1000/16000 = 9000 ms and toMs = 12000 ms.
                    val startFrame = absFrame - bufFrames
                    marks += Mark(
                        start = start,
                        end = text.length,
                        fromMs = startFrame.toLong() * 1000L * FRAME / Wav.SAMPLE_RATE,
                        toMs = absFrame.toLong() * 1000L * FRAME / Wav.SAMPLE_RATE,
                    )
                    // Changes only when a piece yields text, so an empty decode keeps the previous
                    // line-break choice.
                    pendingNewLine = longPause
                }
            }
            bufFrames = 0
            pauseFrames = 0
            speaking = false
        }

        FrameReader(wav, FRAME).use { reader ->
            var i = 0
            while (i < totalFrames && reader.next(buf, bufFrames * FRAME)) {
                bufFrames++
                absFrame++
                i++
                if (levels[i - 1] < threshold) {
                    pauseFrames++
                } else {
                    pauseFrames = 0
                    speaking = true
                }

                if (!speaking) {
                    // сжимаем хвост тишины, чтобы сегмент начинался чуть до речи и не рос зря
                    if (bufFrames > SHORT_PAUSE_FRAMES * 2) {
                        val keep = LEAD_IN_FRAMES
                        System.arraycopy(buf, (bufFrames - keep) * FRAME, buf, 0, keep * FRAME)
                        bufFrames = keep
                    }
                    continue
                }

                // After speech, speaking stays true until emit, so pause frames keep counting
                // toward the long pause.
                val longPause = pauseFrames >= LONG_PAUSE_FRAMES
                if (bufFrames >= HARD_LIMIT_FRAMES ||
                    longPause ||
                    (bufFrames >= SOFT_LIMIT_FRAMES && pauseFrames >= SHORT_PAUSE_FRAMES)
                ) {
                    // Cancellation is checked only when a piece is closed, not on every frame.
                    coroutineContext.ensureActive()
                    emit(longPause)
                    onProgress(i.toFloat() / totalFrames)
                }
            }
        }
        // Does nothing if no speech was pending.
        emit(longPause = false) // добираем хвост
        onProgress(1f)
        return Transcript(text.toString(), marks)
    }

    /** Распознаёт сегмент в отдельном потоке sherpa и освобождает его. */
    @Synchronized
    private fun decode(engine: OfflineRecognizer, samples: ShortArray, count: Int): String {
        // рекогнайзер мог быть выгружен или заменён между сегментами
        if (engine !== recognizer) throw IllegalStateException("модель выгружена")
        val stream = engine.createStream()
        try {
            // Divides by 32768 to scale samples into [-1, 1).
            val floats = FloatArray(count) { samples[it] / 32768f }
            stream.acceptWaveform(floats, sampleRate = Wav.SAMPLE_RATE)
            engine.decode(stream)
            return engine.getResult(stream).text.trim()
        } finally {
            stream.release()
        }
    }
}
