/*
 * Builds one rising presentation timeline across HLS segments. lastPresentationTimeUs is shared by
 * all three methods and stays -1 until the first sample. normalize maps a source time, taken
 * relative to the segment's first sample, onto the timeline. beginSegment gives the start for the
 * next segment, one recorded step past the last sample. advance steps by a known duration instead.
 */
package br.com.drabemex.app.recording

internal class HlsSampleTimeline(
    private val fallbackSampleDurationUs: Long
) {

    private var lastPresentationTimeUs = -1L
    private var sampleDurationUs = fallbackSampleDurationUs.coerceAtLeast(1L)

    fun beginSegment(): Long {
        if (lastPresentationTimeUs < 0L) return 0L
        return lastPresentationTimeUs + sampleDurationUs
    }

    fun normalize(
        segmentStartUs: Long,
        firstSourceTimeUs: Long,
        sourceTimeUs: Long
    ): Long {
        // Example: a segment start of 1_000_000, first source 500 and source 23_719 give
        // 1_023_219. Times before the first sample clamp to the segment start.
        var normalized = segmentStartUs + (sourceTimeUs - firstSourceTimeUs).coerceAtLeast(0L)
        if (lastPresentationTimeUs >= 0L) {
            // Never closer to the previous sample than one frame of the fallback duration; a gap
            // in the source times passes through once instead of widening every later step.
            normalized = maxOf(normalized, lastPresentationTimeUs + fallbackSampleDurationUs.coerceAtLeast(1L))
        }
        if (lastPresentationTimeUs >= 0L) {
            // The step just taken becomes the gap beginSegment adds. For example, 1_023_219 after
            // 1_000_000 records 23_219.
            sampleDurationUs = (normalized - lastPresentationTimeUs).coerceAtLeast(1L)
        }
        lastPresentationTimeUs = normalized
        return normalized
    }

    fun advance(durationUs: Long): Long {
        val nextDuration = durationUs.coerceAtLeast(1L)
        val nextPresentationTimeUs =
            if (lastPresentationTimeUs < 0L) 0L else lastPresentationTimeUs + nextDuration
        sampleDurationUs = nextDuration
        lastPresentationTimeUs = nextPresentationTimeUs
        return nextPresentationTimeUs
    }
}
