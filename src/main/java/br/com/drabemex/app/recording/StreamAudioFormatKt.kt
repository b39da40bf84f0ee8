@file:JvmName("StreamAudioFormatKt")

package br.com.drabemex.app.recording

/**
 * Bytes are compared unsigned against char codes; an array shorter than value never matches.
 */
internal fun ByteArray.startsWithAscii(value: String): Boolean {
    return size >= value.length && value.indices.all { index -> this[index].toInt() and 0xFF == value[index].code }
}
