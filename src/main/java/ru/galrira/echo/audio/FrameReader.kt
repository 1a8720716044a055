/*
 * Reads a WAV file sequentially as fixed-size frames of 16-bit little-endian samples after
 * skipping the 44-byte header. Each next call fills frameSamples shorts into the caller's array at
 * the given offset through one reused byte buffer, and the stream must be closed by the caller.
 */
package ru.galrira.echo.audio

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Последовательно читает WAV-файл как кадры по [frameSamples] 16-битных сэмплов
 * (пропускает 44-байтный заголовок).
 */
class FrameReader(file: File, private val frameSamples: Int) : Closeable {
    private val input = BufferedInputStream(FileInputStream(file), 64 * 1024)
    private val bytes = ByteArray(frameSamples * 2)

    init {
        var skip = Wav.HEADER_BYTES.toLong()
        // skip may move fewer bytes than asked, so it loops; a non-positive result ends the loop
        // instead of spinning on a short file.
        while (skip > 0) {
            val n = input.skip(skip)
            if (n <= 0) break
            skip -= n
        }
    }

    /** Читает следующие [frameSamples] сэмплов в [out] со смещением. false — конец. */
    fun next(out: ShortArray, offset: Int): Boolean {
        var got = 0
        // read may return fewer bytes than asked, so it loops until the frame is full.
        while (got < bytes.size) {
            val n = input.read(bytes, got, bytes.size - got)
            // A trailing partial frame is dropped and out is left untouched; with frameSamples 512
            // and 1000 samples, one frame comes back and the second call returns false.
            if (n < 0) return false // конец файла; неполный кадр отбрасывается
            got += n
        }
        // out must have room for offset plus frameSamples, or get throws.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out, offset, frameSamples)
        return true
    }

    override fun close() = input.close()
}
