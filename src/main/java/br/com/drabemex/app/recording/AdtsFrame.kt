/*
 * Locates one AAC frame's raw payload inside a buffer, with its duration in microseconds.
 */
package br.com.drabemex.app.recording

internal data class AdtsFrame(
    val payloadOffset: Int,
    val payloadSize: Int,
    val durationUs: Long
)
