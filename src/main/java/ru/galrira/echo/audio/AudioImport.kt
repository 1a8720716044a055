/*
 * Decodes the first audio track of a URI with MediaExtractor and MediaCodec, averages each decoded
 * frame's channels to mono, and resamples to 16 kHz by linear interpolation, writing 16-bit
 * little-endian samples into a WAV file. A placeholder header is written first, samples go through
 * a 16 KB buffer, and the header is rewritten with the real data length once the decoder signals
 * end of stream. Channel count and rate start from the track format and may be replaced by the
 * decoder's output format. Any exception yields 0, and the codec and extractor are released in
 * every case.
 */
package ru.galrira.echo.audio

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteOrder

private const val TAG = "EchoImport"

/**
 * Импорт внешних аудиофайлов: декодирует файл декодером платформы в mono PCM16 @16 кГц (WAV).
 */
object AudioImport {

    /**
     * Декодирует первый аудио-трек [uri] в [out] (RIFF/WAV). Возвращает число
     * записанных сэмплов; `0L` — аудио-трека нет или произошла ошибка (она пишется в лог).
     */
    fun convert(context: Context, uri: Uri, out: File): Long {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(context, uri, null)
            // Picks the first track whose MIME starts with "audio/"; with none, 0 is returned
            // before any codec exists and finally still releases the extractor.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return 0L
            extractor.selectTrack(track)
            val inFormat = extractor.getTrackFormat(track)
            val mime = inFormat.getString(MediaFormat.KEY_MIME) ?: return 0L
            // Configured with no surface, so decoded output arrives in ByteBuffers read below.
            codec = MediaCodec.createDecoderByType(mime).also {
                it.configure(inFormat, null, null, 0)
                it.start()
            }

            // Defaults apply only when the key is missing; INFO_OUTPUT_FORMAT_CHANGED may override
            // both.
            var channels = inFormat.getIntegerOrDefault(MediaFormat.KEY_CHANNEL_COUNT, 1)
            var inRate = inFormat.getIntegerOrDefault(MediaFormat.KEY_SAMPLE_RATE, 16000)
            var produced = 0L
            // Линейная интерполяция при ресэмпле в 16 кГц: `phase` — дробная позиция
            // между prev и cur в системе истока, выход берёт пропорцию prev/cur.
            var prevSample = 0f
            var phase = 0.0 // [0,1): позиция между prev (phase=0) и cur (phase=1)
            var haveFirst = false

            // setLength(0) drops any earlier content so bytes from a longer old file cannot trail
            // the new data.
            RandomAccessFile(out, "rw").use { file ->
                file.setLength(0)
                Wav.writeHeader(file, 0) // плейсхолдер, поля переписываются в конце
                val outBuf = ByteArray(16 * 1024)
                var fill = 0
                // Writes low byte then high byte and counts samples; the buffer size is even, so a
                // flush never splits a sample.
                fun emit(s: Short) {
                    outBuf[fill++] = (s.toInt() and 0xff).toByte()
                    outBuf[fill++] = (s.toInt() shr 8).toByte()
                    produced++
                    if (fill == outBuf.size) {
                        file.write(outBuf, 0, fill); fill = 0
                    }
                }

                val info = MediaCodec.BufferInfo()
                var inputDone = false
                var outputDone = false
                // Each pass feeds at most one input buffer and polls one output, both with a
                // 10_000 µs timeout.
                while (!outputDone) {
                    if (!inputDone) {
                        val idx = codec.dequeueInputBuffer(10_000)
                        if (idx >= 0) {
                            val buf = codec.getInputBuffer(idx)!!
                            val size = extractor.readSampleData(buf, 0)
                            // A negative size means the extractor has no more samples; an empty
                            // end-of-stream buffer is queued once and feeding stops.
                            if (size < 0) {
                                codec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(idx, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    // Negative results are info codes; ones not matched here fall into else and
                    // are ignored by the idx >= 0 check.
                    when (val idx = codec.dequeueOutputBuffer(info, 10_000)) {
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val f = codec.outputFormat
                            channels = f.getIntegerOrDefault(MediaFormat.KEY_CHANNEL_COUNT, channels)
                            inRate = f.getIntegerOrDefault(MediaFormat.KEY_SAMPLE_RATE, inRate)
                        }

                        MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                        else -> if (idx >= 0) {
                            val buf = codec.getOutputBuffer(idx)!!
                            buf.order(ByteOrder.LITTLE_ENDIAN)
                            val sb = buf.asShortBuffer()
                            // Shorts are interleaved by channel, so remaining shorts divided by
                            // channels gives whole frames.
                            val frames = sb.remaining() / channels.coerceAtLeast(1)
                            // Шаг берётся от текущего inRate (он может смениться по INFO_OUTPUT_FORMAT_CHANGED).
                            val step = inRate / Wav.SAMPLE_RATE.toDouble()
                            for (i in 0 until frames) {
                                // Микс в моно (усреднение каналов) сразу на входе.
                                var sum = 0
                                for (c in 0 until channels) sum += sb.get(i * channels + c)
                                val mono = sum.toFloat() / channels
                                // The first frame seeds prevSample so output begins at the real
                                // first sample rather than ramping up from zero.
                                if (!haveFirst) {
                                    prevSample = mono; haveFirst = true
                                }
                                // Эмит всех выходных сэмплов, попавших в [prev,cur).
                                while (phase < 1.0) {
                                    // toInt truncates toward zero, and the clamp keeps the value
                                    // within the 16-bit range.
                                    val s = (prevSample + (mono - prevSample) * phase.toFloat())
                                        .toInt().coerceIn(-32768, 32767).toShort()
                                    emit(s)
                                    phase += step
                                }
                                // Keeps the leftover fraction for the next input interval; with
                                // step 3.0, phase runs 0 → 3 → 2 → 1 → 0, so one sample is emitted
                                // every third frame.
                                phase -= 1.0
                                prevSample = mono
                            }
                            codec.releaseOutputBuffer(idx, false)
                            // End of stream is checked after this buffer's samples are written, so
                            // the last decoded audio is kept.
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                        }
                    }
                }
                // Flushes the partly filled buffer left after the loop.
                if (fill > 0) file.write(outBuf, 0, fill)
                // Data length in bytes is produced * 2, since each mono sample takes two bytes.
                Wav.writeHeader(file, produced * 2)
            }
            // Returns a sample count, not bytes; ten seconds of input gives about 160000.
            return produced
        } catch (e: Exception) {
            Log.w(TAG, "не удалось прочитать файл: ${e.message}")
            return 0L
        } finally {
            // Each cleanup runs in its own runCatching so one failure cannot skip the others;
            // codec is null if decoding never started.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extractor.release() }
        }
    }

    private fun MediaFormat.getIntegerOrDefault(key: String, default: Int): Int =
        if (containsKey(key)) getInteger(key) else default
}
