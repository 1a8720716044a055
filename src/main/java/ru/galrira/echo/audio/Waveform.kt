package ru.galrira.echo.audio

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Computes a small, normalized amplitude envelope ([BINS] values in 0..1) from a
 * PCM WAV file, memoized per file id and length.
 *
 * Each bin holds the peak magnitude of a window sampled from it, normalized to the
 * track's own peak and lifted with a square root so quiet passages stay visible
 * without the loud ones clipping.
 */
object Waveform {
    const val BINS = 64

    private val cache = ConcurrentHashMap<String, FloatArray>()

    fun of(id: String, file: File): FloatArray? {
        if (!file.exists()) return null
        // The length is part of the key, so a file that grew or was rewritten is recomputed.
        val key = "$id:${file.length()}"
        cache[key]?.let { return it }

        // A failed read returns null and caches nothing, so the next call tries again.
        val bins = runCatching { compute(file) }.getOrNull() ?: return null
        cache[key] = bins
        return bins
    }

    private fun compute(file: File): FloatArray? {
        val samples = Wav.dataBytes(file) / 2
        if (samples <= 0) return null

        val bins = FloatArray(BINS)
        // Sample a window around the middle of each bin: enough to find the peak
        // without streaming the whole file.
        val window = 1_600 // samples per sampled window (≈ 0.1 s)
        val buf = ByteArray(window * 2)

        RandomAccessFile(file, "r").use { raf ->
            for (bin in 0 until BINS) {
                val start = bin * samples / BINS
                val end = (bin + 1) * samples / BINS
                // This centres the window in the bin. For example, 640,000 samples give 10,000 per
                // bin and an offset of start + 4,200. Bins shorter than the window start at the
                // bin start.
                val offset = start + ((end - start - window) / 2).coerceAtLeast(0)
                raf.seek(Wav.HEADER_BYTES + offset * 2)

                val read = raf.read(buf)
                var peak = 0
                var i = 0
                // This stops before an odd trailing byte, and does nothing when read returns -1.
                while (i + 1 < read) {
                    val sample = (buf[i].toInt() and 0xFF) or (buf[i + 1].toInt() shl 8)
                    // The conversion to Short sign-extends the little-endian pair.
                    val magnitude = abs(sample.toShort().toInt())
                    if (magnitude > peak) peak = magnitude
                    i += 2
                }
                bins[bin] = peak.toFloat()
            }
        }

        val max = bins.max()
        // An all-silent track stays all zeros instead of dividing by zero.
        if (max > 0f) {
            // A bin at a quarter of the peak becomes 0.5.
            for (i in bins.indices) bins[i] = sqrt(bins[i] / max)
        }
        return bins
    }
}
