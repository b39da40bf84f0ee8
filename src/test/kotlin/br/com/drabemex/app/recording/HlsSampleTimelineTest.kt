/*
 * HlsSampleTimeline, which places the HLS recorder's samples on one timeline (44.1 kHz AAC frames
 * of 23_219 µs here).
 */
package br.com.drabemex.app.recording

import org.junit.Assert.assertEquals
import org.junit.Test

class HlsSampleTimelineTest {

    @Test
    fun aGapInTheSourceTimesPassesOnceAndFramesFollowTheSourceAgain() {
        val timeline = HlsSampleTimeline(fallbackSampleDurationUs = 23_219)
        val start = timeline.beginSegment()

        assertEquals(0L, timeline.normalize(start, 5_000, 5_000))
        assertEquals(1_000_000L, timeline.normalize(start, 5_000, 1_005_000))
        assertEquals(1_023_219L, timeline.normalize(start, 5_000, 1_028_219))
        // A repeated source time still lands one frame later.
        assertEquals(1_046_438L, timeline.normalize(start, 5_000, 1_028_219))
        assertEquals(1_069_657L, timeline.beginSegment())
    }
}
