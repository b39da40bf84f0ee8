/*
 * Guesses a stream's audio format by checking, in order, for HLS, then the leading bytes, then the
 * content type and finally the URL path extension. HLS streams and unrecognised streams both yield
 * null.
 */
package br.com.drabemex.app.recording

import java.net.URI

object StreamFormatDetector {
    /**
     * Matches playlist content types, or a path ending in .m3u8; the query is dropped first, so
     * ?token=1 does not hide the extension.
     */
    fun isHls(url: String, contentType: String? = null): Boolean {
        val type = contentType.orEmpty().lowercase()
        return type.contains("mpegurl") || type.contains("vnd.apple") || urlPath(url).endsWith(".m3u8")
    }

    fun detect(contentType: String?, url: String, header: ByteArray): StreamAudioFormat? {
        if (isHls(url, contentType)) return null
        if (header.startsWithAscii("OggS")) return StreamAudioFormat.OGG
        if (header.startsWithAscii("fLaC")) return StreamAudioFormat.FLAC
        if (header.startsWithAscii("ID3")) return StreamAudioFormat.MP3
        // Frame sync: layer bits 00 mean an ADTS (AAC) frame, anything else an MPEG audio frame
        if (header.size >= 2 && header[0].toInt() and 0xFF == 0xFF && header[1].toInt() and 0xF0 == 0xF0) {
            // For example, a second byte of 0xF1 gives layer 0, so AAC; 0xFB gives layer 1, so
            // MP3.
            return if ((header[1].toInt() ushr 1) and 0x3 == 0) StreamAudioFormat.AAC else StreamAudioFormat.MP3
        }
        val type = contentType.orEmpty().lowercase()
        return when {
            // aac is tested before mpeg, and playlist types such as mpegurl were already rejected
            // by the HLS check.
            type.contains("aac") -> StreamAudioFormat.AAC
            type.contains("mpeg") || type.contains("mp3") -> StreamAudioFormat.MP3
            type.contains("ogg") -> StreamAudioFormat.OGG
            type.contains("flac") -> StreamAudioFormat.FLAC
            else -> when {
                urlPath(url).endsWith(".mp3") -> StreamAudioFormat.MP3
                urlPath(url).endsWith(".aac") -> StreamAudioFormat.AAC
                urlPath(url).endsWith(".ogg") -> StreamAudioFormat.OGG
                urlPath(url).endsWith(".flac") -> StreamAudioFormat.FLAC
                else -> null
            }
        }
    }

    // Falls back to the raw URL without its query when it can't be parsed
    private fun urlPath(url: String): String = try {
        URI(url).path.orEmpty().lowercase()
    } catch (e: Throwable) {
        url.substringBefore('?').lowercase()
    }
}
