package com.lanvovia.player.domain

import com.lanvovia.player.data.model.ScheduleRow
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Resuelve qué programación está activa y qué playlist toca.
 * Zona horaria local del dispositivo.
 */
object ScheduleResolver {

    private val timeFmt = DateTimeFormatter.ofPattern("HH:mm")

    /** Día de la semana con la numeración de JavaScript (domingo = 0). */
    private fun jsDayOfWeek(now: ZonedDateTime): Int = when (now.dayOfWeek) {
        DayOfWeek.SUNDAY -> 0
        DayOfWeek.MONDAY -> 1
        DayOfWeek.TUESDAY -> 2
        DayOfWeek.WEDNESDAY -> 3
        DayOfWeek.THURSDAY -> 4
        DayOfWeek.FRIDAY -> 5
        DayOfWeek.SATURDAY -> 6
    }

    fun matches(schedule: ScheduleRow, now: ZonedDateTime = ZonedDateTime.now()): Boolean {
        if (!schedule.isActive) return false
        schedule.dayOfWeek?.let { day ->
            if (jsDayOfWeek(now) != day) return false
        }
        // The date range, weekday and time all come from now.
        val today = now.toLocalDate()
        schedule.startDate?.let { start ->
            if (today.isBefore(LocalDate.parse(start))) return false
        }
        schedule.endDate?.let { end ->
            if (today.isAfter(LocalDate.parse(end))) return false
        }

        val hhmm = now.format(timeFmt)
        // take(5) trims seconds, so "08:30:00" becomes "08:30" and compares with the formatted
        // time.
        val st = schedule.startTime.take(5)
        val et = schedule.endTime.take(5)
        // When start is after end the window crosses midnight: 22:00–06:00 matches 23:30 and 05:00
        // but not 12:00. Both ends are inclusive, and zero-padded "HH:mm" strings compare
        // correctly as text.
        return if (st <= et) hhmm in st..et else hhmm >= st || hhmm <= et
    }

    fun activePlaylistIds(
        schedules: List<ScheduleRow>,
        defaultPlaylistIds: List<String>,
        touchDashboardIdle: Boolean = false,
    ): List<String> {
        // The highest priority wins; ties keep list order because sortedByDescending is stable.
        val matched = schedules
            .filter { matches(it) }
            .sortedByDescending { it.priority }
            .firstOrNull()
            ?.playlistId
        if (matched != null) return listOf(matched)
        if (touchDashboardIdle) return emptyList() // dashboard táctil se queda en idle
        return defaultPlaylistIds
    }
}
