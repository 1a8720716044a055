/*
 * A stand-in for the sherpa-onnx offline speech recognizer. The engine's only published package is
 * an Android AAR whose native libraries cannot load on these machines, so the app is built against
 * this plain Kotlin class instead. It holds only what stt/Speech.kt calls, with the same named
 * parameters. Like the engine it fails when a model file its configuration names is missing, but it
 * cannot understand speech: the text of a stream is computed from the samples it was given, namely
 * how long sound was heard in them ("" for silence, else e.g. "420 ms").
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import kotlin.math.sqrt

class FeatureConfig

class OfflineWhisperModelConfig(val encoder: String, val decoder: String, val language: String, val task: String)

class OfflineTransducerModelConfig(val encoder: String, val decoder: String, val joiner: String)

class OfflineNemoEncDecCtcModelConfig(val model: String)

class OfflineModelConfig(
    val whisper: OfflineWhisperModelConfig? = null,
    val transducer: OfflineTransducerModelConfig? = null,
    val nemo: OfflineNemoEncDecCtcModelConfig? = null,
    val tokens: String,
    val modelType: String = "",
    val numThreads: Int,
    val debug: Boolean,
    val provider: String,
)

class OfflineRecognizerConfig(val featConfig: FeatureConfig, val modelConfig: OfflineModelConfig)

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {
        samples = FloatArray(0)
    }
}

class OfflineRecognizer(assetManager: AssetManager? = null, config: OfflineRecognizerConfig) {
    init {
        val m = config.modelConfig
        val files = listOfNotNull(
            m.tokens, m.whisper?.encoder, m.whisper?.decoder, m.transducer?.encoder,
            m.transducer?.decoder, m.transducer?.joiner, m.nemo?.model,
        )
        files.firstOrNull { !File(it).isFile }?.let { throw IllegalArgumentException("$it does not exist") }
    }

    fun createStream() = OfflineStream()

    /** Counts the 10 ms windows whose level is above silence (RMS 0.01 of full scale). */
    fun decode(stream: OfflineStream) {
        val window = stream.sampleRate / 100
        var heard = 0
        for (w in 0 until stream.samples.size / window) {
            var sum = 0.0
            for (i in w * window until (w + 1) * window) sum += stream.samples[i].toDouble() * stream.samples[i]
            if (sqrt(sum / window) >= 0.01) heard++
        }
        stream.text = if (heard == 0) "" else "${heard * 10} ms"
    }

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult(stream.text)

    fun release() {}
}
