/*
 * The weekly rule behind every schedule's alarm: when nextRunAt falls across midnight and across
 * the week's end, and how long a window that ends the next day lasts.
 */
package br.com.drabemex.app.schedule

import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class RecordingScheduleTest {
    private val zone = ZoneId.of("America/Sao_Paulo")

    @Test
    fun nextRunAcrossMidnight() {
        val mondayLate = at(14, 23, 50)
        val lateShow = schedule(startMinute = 23 * 60, endMinute = 60, days = setOf(1, 2))
        // Monday's 23:00 has passed, so Tuesday's; the window ends at 01:00 the next day.
        assertEquals(at(15, 23, 0), lateShow.nextRunAt(mondayLate))
        assertEquals(120, lateShow.durationMinutes)
        assertEquals(at(15, 0, 10), schedule(startMinute = 10, endMinute = 70, days = setOf(2)).nextRunAt(mondayLate))
    }

    @Test
    fun nextRunAcrossTheWeeksEnd() {
        val sundayMorning = at(20, 8, 0)
        // Sunday's start at this very minute is skipped: the next is a week later.
        assertEquals(at(27, 8, 0), schedule(startMinute = 8 * 60, endMinute = 9 * 60, days = setOf(7)).nextRunAt(sundayMorning))
        assertEquals(at(21, 8, 0), schedule(startMinute = 8 * 60, endMinute = 9 * 60, days = setOf(1)).nextRunAt(at(20, 22, 0)))
    }

    /** December 2026: the 14th is a Monday, the 20th a Sunday. */
    private fun at(day: Int, hour: Int, minute: Int) = ZonedDateTime.of(2026, 12, day, hour, minute, 0, 0, zone)

    private fun schedule(startMinute: Int, endMinute: Int, days: Set<Int>) = RecordingSchedule(
        id = "s", radioId = "r", radioName = "Rádio", streamUrl = "https://streams.example/live/r.mp3",
        dialLabel = "FM 98,5", locationLabel = "Recife · PE", startMinute = startMinute,
        endMinute = endMinute, daysOfWeek = days,
    )
}
