/*
 * Reads the parts of an HLS playlist that recording uses: the variant of a master playlist, or the
 * target duration, segments, encryption and initialization map of a media playlist.
 */
package br.com.drabemex.app.recording

import java.net.URI

internal object HlsPlaylistParser {
    private val keyMethod = Regex("(?:^|,)METHOD=([^,]*)")

    /**
     * The first variant of a master playlist wins. Segment URLs are resolved against url and
     * numbered from #EXT-X-MEDIA-SEQUENCE (0 when absent). Text that is not a playlist, or a
     * malformed number or URL, throws IllegalArgumentException.
     */
    fun parse(text: String, url: String): HlsPlaylist {
        val lines = text.removePrefix("\uFEFF").lines().map { it.trim() }.filter { it.isNotEmpty() }
        require(lines.firstOrNull() == "#EXTM3U") { "Not an HLS playlist" }
        val base = URI.create(url)
        var variantUrl: String? = null
        var targetDurationMs = HlsPlaylist.DEFAULT_TARGET_DURATION_MS
        var sequence = 0L
        var encrypted = false
        var usesInitializationSegment = false
        var awaitingVariant = false
        var segmentDurationUs = 0L
        val segments = mutableListOf<HlsSegment>()

        for (line in lines.drop(1)) {
            when {
                line.startsWith("#EXT-X-STREAM-INF:") -> awaitingVariant = variantUrl == null
                line.startsWith("#EXT-X-TARGETDURATION:") ->
                    targetDurationMs = (line.substringAfter(':').toDouble() * 1_000).toLong()
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> sequence = line.substringAfter(':').toLong()
                line.startsWith("#EXTINF:") ->
                    segmentDurationUs = (line.substringAfter(':').substringBefore(',').toDouble() * 1_000_000).toLong()
                line.startsWith("#EXT-X-KEY:") -> {
                    val method = keyMethod.find(line.substringAfter(':'))?.groupValues?.get(1)
                    if (method != null && method != "NONE") encrypted = true
                }
                line.startsWith("#EXT-X-MAP:") -> usesInitializationSegment = true
                line.startsWith("#") -> Unit
                awaitingVariant -> {
                    variantUrl = base.resolve(line).toString()
                    awaitingVariant = false
                }
                variantUrl == null -> {
                    segments += HlsSegment(sequence++, base.resolve(line).toString(), segmentDurationUs)
                    segmentDurationUs = 0L
                }
            }
        }
        return HlsPlaylist(
            variantUrl = variantUrl,
            targetDurationMs = targetDurationMs,
            segments = segments,
            encrypted = encrypted,
            usesInitializationSegment = usesInitializationSegment
        )
    }
}
