package ru.galrira.echo.audio

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Canonical PCM WAV container: 16 kHz, mono, 16-bit, little-endian. */
object Wav {
    const val SAMPLE_RATE = 16_000
    const val HEADER_BYTES = 44

    fun writeHeader(raf: RandomAccessFile, dataBytes: Long) {
        val header = ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.US_ASCII))
        // The chunk size counts everything after the first 8 bytes ("RIFF" and this field), so it
        // is the 36 remaining header bytes plus the data.
        header.putInt((36 + dataBytes).toInt())          // chunk size
        header.put("WAVE".toByteArray(Charsets.US_ASCII))
        header.put("fmt ".toByteArray(Charsets.US_ASCII))
        header.putInt(16)                                // fmt chunk size
        header.putShort(1)                               // PCM
        header.putShort(1)                               // mono
        header.putInt(SAMPLE_RATE)
        // 16,000 samples per second times 2 bytes per mono 16-bit sample is 32,000 bytes per
        // second.
        header.putInt(SAMPLE_RATE * 2)                   // byte rate
        header.putShort(2)                               // block align
        header.putShort(16)                              // bits per sample
        header.put("data".toByteArray(Charsets.US_ASCII))
        header.putInt(dataBytes.toInt())
        raf.seek(0)
        raf.write(header.array())
    }

    fun fixHeader(file: File) {
        // Sizes come from the file's current length, so the header matches the bytes actually on
        // disk.
        RandomAccessFile(file, "rw").use { writeHeader(it, dataBytes(file)) }
    }

    /** Number of PCM data bytes actually present in the file. */
    fun dataBytes(file: File): Long = (file.length() - HEADER_BYTES).coerceAtLeast(0)

    /**
     * Halve to samples first, then scale to milliseconds before dividing by the rate. For example,
     * 32,000 bytes is 16,000 samples, which is 1,000 ms.
     */
    fun durationMs(file: File): Long = dataBytes(file) / 2L * 1000L / SAMPLE_RATE
}
