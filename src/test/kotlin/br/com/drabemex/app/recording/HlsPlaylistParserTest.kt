/*
 * HlsPlaylistParser on the playlists the HLS recording reads: a master playlist, a live media
 * playlist with a media sequence and relative URLs, and the encrypted and fragmented ones the
 * service refuses.
 */
package br.com.drabemex.app.recording

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Checks HlsPlaylistParser on four inputs. The first is a master playlist, whose first variant is
 * resolved against the master URL. The second is a live media playlist, whose segments are
 * numbered from EXT-X-MEDIA-SEQUENCE, with EXTINF durations in microseconds and URLs that are
 * relative, climb a directory or are absolute. The last two are playlists that set the encrypted
 * and usesInitializationSegment flags. Text that is no playlist throws IllegalArgumentException.
 */
class HlsPlaylistParserTest {
    @Test
    fun masterGivesFirstVariantAsAbsoluteUrl() {
        val playlist = HlsPlaylistParser.parse(
            """
            #EXTM3U
            #EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS="mp4a.40.2"
            low/index.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=128000,CODECS="mp4a.40.2"
            high/index.m3u8
            """.trimIndent(),
            "https://streams.example/hls/master.m3u8?token=1"
        )

        // Resolution replaces master.m3u8 and drops its query, so the token is not carried over to
        // the variant URL.
        assertEquals("https://streams.example/hls/low/index.m3u8", playlist.variantUrl)
        assertTrue(playlist.segments.isEmpty())
    }

    @Test
    fun liveMediaPlaylistNumbersAndResolvesSegments() {
        val playlist = HlsPlaylistParser.parse(
            """
            #EXTM3U
            #EXT-X-VERSION:3
            #EXT-X-TARGETDURATION:4
            #EXT-X-MEDIA-SEQUENCE:120
            #EXTINF:4.000,
            seg120.aac
            #EXTINF:3.5,Rádio
            ../shared/seg121.aac?k=2
            #EXTINF:4,
            https://cdn.example/seg122.aac
            """.trimIndent(),
            "https://streams.example/hls/low/index.m3u8"
        )

        assertNull(playlist.variantUrl)
        assertEquals(4_000L, playlist.targetDurationMs)
        // 3.5 s becomes 3,500,000 µs, and the title after the EXTINF comma is ignored. The ../
        // climbs from hls/low to hls.
        assertEquals(
            listOf(
                HlsSegment(120, "https://streams.example/hls/low/seg120.aac", 4_000_000),
                HlsSegment(121, "https://streams.example/hls/shared/seg121.aac?k=2", 3_500_000),
                HlsSegment(122, "https://cdn.example/seg122.aac", 4_000_000)
            ),
            playlist.segments
        )
        assertFalse(playlist.encrypted)
        assertFalse(playlist.usesInitializationSegment)
    }

    @Test
    fun keyMethodDecidesEncryptionAndMapMarksFragments() {
        val encrypted = HlsPlaylistParser.parse(
            "#EXTM3U\n#EXT-X-TARGETDURATION:6\n" +
                "#EXT-X-KEY:METHOD=AES-128,URI=\"https://streams.example/key\",IV=0x1\n#EXTINF:6,\na.ts\n",
            "https://streams.example/hls/enc.m3u8"
        )
        val clear = HlsPlaylistParser.parse(
            "#EXTM3U\n#EXT-X-KEY:METHOD=NONE\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:6,\na.m4s\n",
            "https://streams.example/hls/fmp4.m3u8"
        )

        assertTrue(encrypted.encrypted)
        // An AES-128 playlist still lists its segment; only the flag marks it.
        assertEquals(1, encrypted.segments.size)
        // METHOD=NONE counts as clear, and EXT-X-MAP alone sets usesInitializationSegment.
        assertFalse(clear.encrypted)
        assertTrue(clear.usesInitializationSegment)
    }

    @Test(expected = IllegalArgumentException::class)
    fun textThatIsNoPlaylistIsRejected() {
        // An error page fetched in place of a playlist must throw rather than parse to an empty
        // playlist.
        HlsPlaylistParser.parse("<html><body>502 Bad Gateway</body></html>", "https://streams.example/hls/x.m3u8")
    }
}
