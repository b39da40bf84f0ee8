/*
 * Recordable audio formats with their file extension and MIME type, plus a byte-prefix helper.
 */
package br.com.drabemex.app.recording

enum class StreamAudioFormat(val extension: String, val mimeType: String) {
    MP3("mp3", "audio/mpeg"),
    AAC("aac", "audio/aac"),
    OGG("ogg", "audio/ogg"),
    FLAC("flac", "audio/flac")
}

/**
 * Bytes are masked to 0..255 before comparing with character codes; a shorter array never matches.
 */
internal fun ByteArray.startsWithAscii(value: String): Boolean {
    return size >= value.length && value.indices.all { index -> this[index].toInt() and 0xFF == value[index].code }
}
