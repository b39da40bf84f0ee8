/*
 * Ten peaking filters in series, one at each TEN_BAND_FREQUENCIES_HZ, applied to 16-bit and float
 * PCM inside the player's audio sink. The settings are read for every buffer, so a change of gain
 * or of the enabled switch applies at once; while disabled or flat the audio passes unchanged.
 */
package br.com.drabemex.app.playback

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

@UnstableApi
internal class TenBandEqualizerAudioProcessor(
    private val settings: () -> EqualizerSettings,
) : BaseAudioProcessor() {
    // Normalized biquad coefficients (b0, b1, b2, a1, a2) per band, for the gains in filterGains.
    private var coefficients = Array(TEN_BAND_FREQUENCIES_HZ.size) { DoubleArray(5) }
    private var filterGains: List<Int>? = null
    // Filter memory (x1, x2, y1, y2) per band and channel.
    private var history = Array(0) { DoubleArray(4) }
    private var filtering = false

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT && inputAudioFormat.encoding != C.ENCODING_PCM_FLOAT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining == 0) return
        val output = replaceOutputBuffer(remaining)
        val current = settings()
        if (!current.enabled || current.gainsDb.all { it == 0 }) {
            filtering = false
            output.put(inputBuffer)
        } else {
            if (current.gainsDb != filterGains) updateCoefficients(current.gainsDb)
            // Memory left from before a pause in filtering would click, so it starts clean.
            if (!filtering) history.forEach { it.fill(0.0) }
            filtering = true
            val channels = inputAudioFormat.channelCount
            var channel = 0
            if (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT) {
                while (inputBuffer.hasRemaining()) {
                    val sample = filter(inputBuffer.getShort() / 32_768.0, channel) * 32_768.0
                    output.putShort(sample.roundToInt().coerceIn(-32_768, 32_767).toShort())
                    channel = (channel + 1) % channels
                }
            } else {
                while (inputBuffer.hasRemaining()) {
                    output.putFloat(filter(inputBuffer.getFloat().toDouble(), channel).toFloat())
                    channel = (channel + 1) % channels
                }
            }
        }
        output.flip()
    }

    override fun onFlush() {
        history = Array(TEN_BAND_FREQUENCIES_HZ.size * inputAudioFormat.channelCount.coerceAtLeast(0)) { DoubleArray(4) }
        filterGains = null
        filtering = false
    }

    override fun onReset() {
        history = Array(0) { DoubleArray(4) }
        filterGains = null
        filtering = false
    }

    private fun filter(input: Double, channel: Int): Double {
        var sample = input
        for (band in coefficients.indices) {
            val gain = filterGains?.getOrNull(band) ?: 0
            if (gain == 0) continue
            val (b0, b1, b2, a1, a2) = coefficients[band]
            val memory = history[channel * coefficients.size + band]
            val output = b0 * sample + b1 * memory[0] + b2 * memory[1] - a1 * memory[2] - a2 * memory[3]
            memory[1] = memory[0]
            memory[0] = sample
            memory[3] = memory[2]
            memory[2] = output
            sample = output
        }
        return sample
    }

    /**
     * Peaking filters after the Audio EQ Cookbook, one octave wide (Q = √2). A band at or above
     * half the sample rate is left flat.
     */
    private fun updateCoefficients(gains: List<Int>) {
        val sampleRate = inputAudioFormat.sampleRate.toDouble()
        coefficients = Array(TEN_BAND_FREQUENCIES_HZ.size) { band ->
            val frequency = TEN_BAND_FREQUENCIES_HZ[band]
            val gain = gains.getOrNull(band)?.coerceIn(EQUALIZER_GAIN_MIN_DB, EQUALIZER_GAIN_MAX_DB) ?: 0
            if (gain == 0 || frequency >= sampleRate / 2) return@Array doubleArrayOf(1.0, 0.0, 0.0, 0.0, 0.0)
            val amplitude = 10.0.pow(gain / 40.0)
            val omega = 2 * PI * frequency / sampleRate
            val alpha = sin(omega) / (2 * Q)
            val a0 = 1 + alpha / amplitude
            doubleArrayOf(
                (1 + alpha * amplitude) / a0,
                -2 * cos(omega) / a0,
                (1 - alpha * amplitude) / a0,
                -2 * cos(omega) / a0,
                (1 - alpha / amplitude) / a0,
            )
        }
        filterGains = gains
    }

    private companion object {
        const val Q = 1.414
    }
}
