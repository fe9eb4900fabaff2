/*
 * Unit tests of the plain rules, with no device involved. They cover ScheduleResolver's matching
 * and priority choice, PlaylistEngine's stepping under a virtual clock,
 * PlayerViewModel.isLiveAlert's time window, and SupabaseApi's weather decoding against a Ktor
 * MockEngine.
 */
package com.lanvovia.player

import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.model.AlertRow
import com.lanvovia.player.data.model.AssetKind
import com.lanvovia.player.data.model.MediaAsset
import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.data.model.PlaylistItemRow
import com.lanvovia.player.data.model.RenderMode
import com.lanvovia.player.data.model.ScheduleRow
import com.lanvovia.player.domain.ScheduleResolver
import com.lanvovia.player.playback.PlaylistEngine
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: schedules, the engine's rotation, live alerts, weather decoding. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A fixed zone keeps the hours below independent of the machine's time zone.
     */
    private val madrid = ZoneId.of("Europe/Madrid")
    // Wednesday 2026-12-16 10:30
    private val wed1030 = ZonedDateTime.of(2026, 12, 16, 10, 30, 0, 0, madrid)

    /**
     * The defaults build an all-day row with no weekday, no date range and priority 0.
     */
    private fun schedule(
        playlist: String, day: Int? = null, from: String? = null, to: String? = null,
        start: String = "00:00:00", end: String = "23:59:00", priority: Int = 0,
    ) = ScheduleRow("s-$playlist", "screen", playlist, day, from, to, start, end, priority)

    @Test
    fun scheduleWeekdayDateRangeAndMidnightWindow() {
        // Day 3 matches because the reference time is a Wednesday, which is day 3 in java.time
        // numbering.
        assertTrue(ScheduleResolver.matches(schedule("p", day = 3), wed1030))
        assertFalse(ScheduleResolver.matches(schedule("p", day = 4), wed1030))
        // The date range follows the given now, not the system clock.
        assertTrue(ScheduleResolver.matches(schedule("p", from = "2026-12-16", to = "2026-12-16"), wed1030))
        assertFalse(ScheduleResolver.matches(schedule("p", from = "2026-12-17"), wed1030))
        assertFalse(ScheduleResolver.matches(schedule("p", to = "2026-12-15"), wed1030))
        // The end time comes before the start time, so the window wraps midnight: 23:00 and 05:00
        // match, but 10:30 does not.
        val night = schedule("p", start = "22:00:00", end = "06:00:00")
        assertTrue(ScheduleResolver.matches(night, wed1030.withHour(23)))
        assertTrue(ScheduleResolver.matches(night, wed1030.withHour(5)))
        assertFalse(ScheduleResolver.matches(night, wed1030))
        // An inactive row never matches, even when every other field fits.
        assertFalse(ScheduleResolver.matches(schedule("p").copy(isActive = false), wed1030))
    }

    @Test
    fun highestPriorityMatchWinsElseDefaults() {
        // The day -1 row matches no day, so its priority 9 cannot win. Of the two rows that match,
        // priority 5 beats priority 1.
        val all = listOf(schedule("low", priority = 1), schedule("high", priority = 5), schedule("never", day = -1, priority = 9))
        assertEquals(listOf("high"), ScheduleResolver.activePlaylistIds(all, listOf("d1", "d2")))
        // When no schedule matches, the default playlists come back unchanged and in the same
        // order.
        assertEquals(listOf("d1", "d2"), ScheduleResolver.activePlaylistIds(listOf(schedule("never", day = -1)), listOf("d1", "d2")))
    }

    /**
     * Builds a playback item whose storage path defaults to m/<id>.png.
     */
    private fun item(id: String, kind: AssetKind, seconds: Int = 2, path: String? = "m/$id.png") = PlaybackItem(
        PlaylistItemRow(id, "pl", durationSeconds = seconds, asset = MediaAsset(id, id, storagePath = path, kind = kind.name.lowercase())),
        kind = kind,
    )

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun engineAdvancesSkipsUnplayableAndCountsCycles() {
        // StandardTestDispatcher runs nothing until the scope is advanced, so runCurrent and
        // advanceTimeBy control every step.
        val scope = TestScope(StandardTestDispatcher())
        val engine = PlaylistEngine(scope)
        engine.setApiBase("http://api")
        engine.setItems(listOf(item("a", AssetKind.IMAGE), item("x", AssetKind.UNKNOWN), item("v", AssetKind.VIDEO)), false)
        scope.runCurrent()
        assertEquals(RenderMode.NATIVE_IMAGE, engine.state.value.prepared?.mode)
        // The storage path is URL-encoded into a query parameter, so m/a.png becomes m%2Fa.png
        // after the API base.
        assertEquals("http://api/api/public/storage?path=m%2Fa.png", engine.state.value.prepared?.mediaUri)
        // Just past the image's two seconds, the engine moves to the unknown-kind item and
        // prepares it as SKIP.
        scope.advanceTimeBy(2_001)
        assertEquals(RenderMode.SKIP, engine.state.value.prepared?.mode)
        // The skipped item is left within one more second.
        scope.advanceTimeBy(1_001)
        // Video waits for the player's callbacks; an error moves on and wraps to cycle 2.
        assertEquals(RenderMode.NATIVE_VIDEO, engine.state.value.prepared?.mode)
        scope.advanceTimeBy(60_000)
        // A whole minute later the index is still 2, because video has no timer of its own.
        assertEquals(2, engine.state.value.index)
        // The error advances past the last item, wrapping to index 0 and starting cycle 2.
        engine.onVideoError("no codec")
        scope.runCurrent()
        assertEquals(0, engine.state.value.index)
        assertEquals(2, engine.state.value.cycleNumber)
    }

    @Test
    fun liveAlertWindowIsHalfOpen() {
        val now = Instant.now()
        fun alert(start: Instant, end: Instant, active: Boolean = true) =
            AlertRow("a", "m", startsAt = start.toString(), expiresAt = end.toString(), isActive = active)
        // Cases in order: started 5 s ago and still running is live; starting in 30 s is not;
        // ended 1 ms ago is not; inactive is not.
        assertTrue(PlayerViewModel.isLiveAlert(alert(now.minusSeconds(5), now.plusSeconds(60))))
        assertFalse(PlayerViewModel.isLiveAlert(alert(now.plusSeconds(30), now.plusSeconds(60))))
        assertFalse(PlayerViewModel.isLiveAlert(alert(now.minusSeconds(60), now.minusMillis(1))))
        assertFalse(PlayerViewModel.isLiveAlert(alert(now.minusSeconds(5), now.plusSeconds(60), active = false)))
        // Timestamps that cannot be parsed make the alert not live instead of throwing.
        assertFalse(PlayerViewModel.isLiveAlert(AlertRow("a", "m", startsAt = "ayer", expiresAt = "mañana")))
    }

    @Test
    fun weatherIsDecodedFromOpenMeteo() = runTest {
        // Carries fractional temperature and wind values in the current block.
        val body = """{"current":{"temperature_2m":12.7,"apparent_temperature":10.2,"relative_humidity_2m":81,
            "wind_speed_10m":14.6,"weather_code":61}}"""
        val ok = SupabaseApi("http://db", "k", MockEngine {
            respond(body, HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "application/json"))
        }).fetchWeather()!!
        // Fractions are dropped rather than rounded: 12.7 gives 12, 10.2 gives 10 and 14.6 gives
        // 14.
        assertEquals(listOf(12, 10, 81, 14, 61), listOf(ok.temp, ok.feels, ok.humidity, ok.wind, ok.code))
        // Weather code 61 maps to this description.
        assertEquals("Lluvia", ok.desc)
        // A non-success status yields null instead of an exception.
        assertNull(SupabaseApi("http://db", "k", MockEngine { respond("", HttpStatusCode.BadGateway) }).fetchWeather())
    }
}
