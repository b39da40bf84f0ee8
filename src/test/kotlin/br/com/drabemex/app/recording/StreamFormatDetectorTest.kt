/*
 * StreamFormatDetector on the first bytes of real streams: MP3 from lame, bare and ID3-prefixed,
 * and ADTS AAC from ffmpeg, with and without CRC.
 */
package br.com.drabemex.app.recording

import br.com.drabemex.app.recording.AdtsFrameParserTest.Companion.resource
import br.com.drabemex.app.recording.AdtsFrameParserTest.Companion.withCrc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StreamFormatDetectorTest {
    /**
     * copyOf(64) pads shorter input with zeros and cuts longer input, so the detector always sees
     * exactly 64 bytes.
     */
    private fun header(bytes: ByteArray) = bytes.copyOf(64)

    @Test
    fun frameBytesWinOverContentTypeAndUrl() {
        val url = "https://streams.example/radio.mp3"
        // The frame sync decides: an MP3 header gives MP3 even when the content type says
        // audio/aac.
        assertEquals(StreamAudioFormat.MP3, StreamFormatDetector.detect("audio/aac", url, header(resource("sine.mp3"))))
        assertEquals(StreamAudioFormat.MP3, StreamFormatDetector.detect(null, url, header(resource("sine-id3.mp3"))))
        val adts = resource("sine.aac")
        assertEquals(StreamAudioFormat.AAC, StreamFormatDetector.detect("audio/mpeg", url, header(adts)))
        // ADTS with and without CRC is found despite an audio/mpeg content type.
        assertEquals(StreamAudioFormat.AAC, StreamFormatDetector.detect("audio/mpeg", url, header(withCrc(adts))))
    }

    @Test
    fun withoutFrameSyncContentTypeThenUrlDecide() {
        // Sixty-four spaces hold no frame sync, so only the content type and URL are left to
        // decide.
        val noise = ByteArray(64) { 0x20 }
        assertEquals(StreamAudioFormat.AAC, StreamFormatDetector.detect("audio/aacp; audio/mpeg", "https://streams.example/live", noise))
        // octet-stream names no format, so the .ogg path decides even with a query string after
        // it.
        assertEquals(StreamAudioFormat.OGG, StreamFormatDetector.detect("application/octet-stream", "https://streams.example/live.ogg?x=1", noise))
        assertNull(StreamFormatDetector.detect(null, "https://streams.example/live", noise))
    }

    @Test
    fun hlsIsRecognisedByTypeOrPathAndNeverDetectedAsAudio() {
        val adts = header(resource("sine.aac"))
        assertNull(StreamFormatDetector.detect("application/vnd.apple.mpegurl", "https://streams.example/live", adts))
        // The path ends in a capitalised .M3U8 and the query holds .mp3, yet the result is null:
        // the playlist extension is matched regardless of case and the query is not read as the
        // path.
        assertNull(StreamFormatDetector.detect(null, "https://streams.example/hls/INDEX.M3U8?token=a.mp3", adts))
    }
}
