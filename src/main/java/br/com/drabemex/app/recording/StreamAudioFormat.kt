package br.com.drabemex.app.recording

/**
 * extension carries no leading dot; mimeType is the matching audio MIME type.
 */
enum class StreamAudioFormat(val extension: String, val mimeType: String) {
    MP3("mp3", "audio/mpeg"),
    AAC("aac", "audio/aac"),
    OGG("ogg", "audio/ogg"),
    FLAC("flac", "audio/flac")
}
