/*
 * Feeds sine waves through the equalizer processor as the audio sink would and compares levels.
 */
package br.com.drabemex.app.playback

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Configures the equalizer as the audio sink does, with configure followed by flush. It then feeds
 * one second of mono 16-bit sine through it and compares the RMS of input and output. The settings
 * lambda reads the mutable settings property on every call, so a test can swap settings after the
 * processor is built.
 */
@RunWith(RobolectricTestRunner::class)
class TenBandEqualizerAudioProcessorTest {
    /**
     * Only band index 5 is boosted, by 12 dB. The first test treats 1 kHz as lying in that band.
     */
    private var settings = EqualizerSettings(enabled = true, gainsDb = List(10) { if (it == 5) 12 else 0 })
    private val processor = TenBandEqualizerAudioProcessor { settings }.apply {
        configure(AudioProcessor.AudioFormat(SAMPLE_RATE, 1, C.ENCODING_PCM_16BIT))
        // In Media3 a configured format only takes effect on flush, so without this call the
        // processor would not apply it.
        flush()
    }

    @Test
    fun boostRaisesItsBandAndLeavesAFarBand() {
        // +12 dB is about four times the amplitude at 1 kHz; 62 Hz lies four octaves away.
        assertEquals(3.98, rms(process(sine(1_000))) / rms(sine(1_000)), 0.3)
        assertEquals(1.0, rms(process(sine(62))) / rms(sine(62)), 0.05)
    }

    @Test
    fun disabledPassesAudioThrough() {
        settings = settings.copy(enabled = false)
        val input = sine(1_000)
        assertArrayEquals(input, process(input))
    }

    /**
     * One second of samples with a peak of 8,000. Boosted by 3.98 it peaks near 31,840, still
     * inside the 16-bit range, so the boost test measures gain rather than clipping.
     */
    private fun sine(frequency: Int) = ShortArray(SAMPLE_RATE) {
        (8_000 * sin(2 * PI * frequency * it / SAMPLE_RATE)).toInt().toShort()
    }

    private fun process(samples: ShortArray): ShortArray {
        // Direct buffer in native byte order, as the sink hands over PCM. The output is read once,
        // so this relies on one queueInput producing the whole block.
        val input = ByteBuffer.allocateDirect(samples.size * 2).order(ByteOrder.nativeOrder())
        samples.forEach { input.putShort(it) }
        input.flip()
        processor.queueInput(input)
        val output = processor.output
        return ShortArray(output.remaining() / 2) { output.getShort() }
    }

    // Over the second half, after the filters have settled.
    private fun rms(samples: ShortArray) =
        sqrt(samples.drop(samples.size / 2).sumOf { it.toDouble() * it } / (samples.size / 2))

    private companion object {
        const val SAMPLE_RATE = 44_100
    }
}
