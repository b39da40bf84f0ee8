package br.com.drabemex.app.schedule

import java.time.DayOfWeek
import java.time.ZonedDateTime
import kotlinx.serialization.Serializable

/**
 * Minutes in one day: 24 * 60 = 1440.
 */
internal const val MINUTES_PER_DAY = 24 * 60

/**
 * Um agendamento semanal de gravação de uma rádio.
 *
 * Os horários são minutos desde a meia-noite (0..1439) e os dias seguem a numeração ISO
 * (1=segunda .. 7=domingo).
 */
@Serializable
data class RecordingSchedule(
    val id: String,
    val radioId: String,
    val radioName: String,
    val streamUrl: String,
    val dialLabel: String,
    val locationLabel: String,
    val logoUrl: String? = null,
    val startMinute: Int,
    val endMinute: Int,
    val daysOfWeek: Set<Int>,
    val enabled: Boolean = true,
    val lastRunAt: Long? = null,
    val lastRunResult: ScheduleRunResult? = null,
    val lastRunMessage: String? = null,
) {
    init {
        require(startMinute in 0..1439)
        // endMinute below startMinute is allowed; it means the window ends the next day.
        require(endMinute in 0..1439)
        require(daysOfWeek.all { it in DayOfWeek.MONDAY.value..DayOfWeek.SUNDAY.value })
    }
    /** Duração em minutos; um intervalo com início igual ao fim vale o dia inteiro. */
    val durationMinutes: Int get() = (endMinute - startMinute).mod(MINUTES_PER_DAY).let { if (it == 0) MINUTES_PER_DAY else it }

    /**
     * A próxima gravação no fuso de [now], ou null se desabilitado ou sem dias. Quando o fim
     * cai no dia seguinte ao início, a janela continua sendo atribuída ao dia de início.
     */
    fun nextRunAt(now: ZonedDateTime): ZonedDateTime? {
        if (!enabled || daysOfWeek.isEmpty()) return null
        // Eight days, not seven: if today's start has already passed, the same weekday is checked
        // again next week. With only Monday set, at Monday 10:00 and startMinute 480, this returns
        // next Monday 08:00.
        for (offset in 0..7) {
            val date = now.toLocalDate().plusDays(offset.toLong())
            if (date.dayOfWeek.value !in daysOfWeek) continue
            // plusMinutes counts elapsed time, so on a daylight-saving change day the local clock
            // time can differ from startMinute by the shift.
            val run = date.atStartOfDay(now.zone).plusMinutes(startMinute.toLong())
            // A start exactly at now is skipped.
            if (run.isAfter(now)) return run
        }
        return null
    }
}
