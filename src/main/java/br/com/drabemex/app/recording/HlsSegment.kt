/*
 * One playlist segment: sequence number, URL and duration in microseconds.
 */
package br.com.drabemex.app.recording

internal data class HlsSegment(
    val sequence: Long,
    val url: String,
    val durationUs: Long
)
