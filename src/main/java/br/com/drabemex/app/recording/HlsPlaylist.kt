/*
 * Holds a parsed HLS playlist: variant URL, target duration, segments, and encryption and
 * initialization flags.
 */
package br.com.drabemex.app.recording

internal data class HlsPlaylist(
    val variantUrl: String? = null,
    val targetDurationMs: Long = DEFAULT_TARGET_DURATION_MS,
    val segments: List<HlsSegment> = emptyList(),
    val encrypted: Boolean = false,
    val usesInitializationSegment: Boolean = false
) {
    companion object {
        /**
         * Six seconds.
         */
        const val DEFAULT_TARGET_DURATION_MS = 6_000L
    }
}
