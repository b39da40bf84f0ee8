/*
 * Test helper: Robolectric has no audio decoders, so ExoPlayer would find none for the stub streams.
 * This registers MP3 and AAC decoders with Robolectric's MediaCodec shadows; each compressed frame
 * comes out as one frame's length of silent 16-bit PCM, so playback advances in real time.
 */
package br.com.drabemex.app.playback

import android.media.MediaFormat
import android.view.Surface
import android.media.MediaCrypto
import androidx.media3.common.MimeTypes
import java.nio.ByteBuffer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object SilentAudioDecoders {
    private val samplesPerFrame = mapOf(MimeTypes.AUDIO_MPEG to 1_152, MimeTypes.AUDIO_AAC to 1_024)

    fun register() {
        samplesPerFrame.forEach { (mimeType, samples) ->
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder()
                    .setName("silent.$mimeType")
                    .setCapabilities(
                        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mimeType) })
                            .build(),
                    ).build(),
            )
            ShadowMediaCodec.addDecoder(
                "silent.$mimeType",
                ShadowMediaCodec.CodecConfig(64 * 1_024, 64 * 1_024, object : ShadowMediaCodec.CodecConfig.Codec {
                    private var channels = 2

                    override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 2)
                    }

                    override fun process(input: ByteBuffer, output: ByteBuffer) {
                        if (!input.hasRemaining()) return
                        input.position(input.limit())
                        output.put(ByteArray(samples * channels * 2))
                    }
                }),
            )
        }
    }
}
