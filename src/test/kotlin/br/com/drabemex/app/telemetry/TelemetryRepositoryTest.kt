/*
 * Usage statistics against the usage-stats stub (stubs/server.py), which keeps the per-day,
 * per-station counts it received.
 */
package br.com.drabemex.app.telemetry

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import br.com.drabemex.app.StubServers
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Checks that TelemetryRepository sends per-day, per-station usage counts to the usage-stats stub
 * only while consent is granted. Each test builds a repository on the Robolectric application
 * context and grants consent. It then records selections, confirmed listening or failures and
 * reads back what the stub holds through received(). Stub control calls take the host down, bring
 * it up or slow it. The tests poll or sleep because the repository's calls return without waiting
 * for its posts.
 */
@RunWith(RobolectricTestRunner::class)
class TelemetryRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun startStubs() {
        // Resetting right after starting clears the counts earlier tests left in the stub, so
        // every test compares against an empty summary.
        StubServers.start()
        StubServers.control("reset")
    }

    /**
     * Parses the whole summary the stub returns; tests compare its "days" object and, when nothing
     * should have arrived, its "payloads" count too.
     */
    private fun received(): JsonElement =
        Json.parseToJsonElement(StubServers.read("https://usage-stats.example/api/v1/app-events/summary"))

    @Test
    fun withConsentSelectionsListeningAndFailuresReachTheServer() {
        val repository = TelemetryRepository(context)
        repository.grantConsent()
        repository.recordSelection("sp-paulistana-fm")
        repository.recordConfirmedListening("sp-paulistana-fm")
        repository.recordSelection("rec-frevo-fm")
        // The failure is counted under its reason, so the expected summary holds "network": 1 for
        // this station and 0 confirmed listening.
        repository.recordFailure("rec-frevo-fm", "network")
        repository.flushWhenPossible()

        // The stub keys its counts by UTC day, so the expected JSON is keyed by today's UTC date.
        val today = LocalDate.now(ZoneOffset.UTC)
        val expected = Json.parseToJsonElement(
            """{"$today": {
                "sp-paulistana-fm": {"selected": 1, "confirmedListening": 1, "failures": {}},
                "rec-frevo-fm": {"selected": 1, "confirmedListening": 0, "failures": {"network": 1}}}}"""
        )
        // The stub counts a payload before it answers, and the repository clears its counts after.
        val deadline = System.currentTimeMillis() + 30_000
        // The loop ends once both the summary matches and no station summary is pending, or after
        // 30 seconds. The asserts that follow then report whichever part still differs.
        while ((received().jsonObject["days"] != expected || repository.state.value.pendingStationSummaries != 0) &&
            System.currentTimeMillis() < deadline
        ) Thread.sleep(100)
        assertEquals(expected, received().jsonObject["days"])
        assertEquals(0, repository.state.value.pendingStationSummaries)
    }

    @Test
    fun revokedConsentDropsPendingCountsAndRecordsNothing() {
        val repository = TelemetryRepository(context)
        repository.grantConsent()
        // With the host down the first flush cannot deliver, so the selection stays pending, which
        // the next assert shows as one station summary.
        StubServers.control("down?host=usage-stats.example")
        repository.recordSelection("sp-paulistana-fm")
        assertEquals(1, repository.state.value.pendingStationSummaries)

        // Revoking consent must drop that pending count; the records and flush made after it must
        // reach nothing either.
        repository.revokeConsent()
        // The first flush's probe must meet the host while it is down.
        Thread.sleep(3_000)
        StubServers.control("up?host=usage-stats.example")
        repository.recordSelection("rec-frevo-fm")
        repository.recordFailure("rec-frevo-fm", "network")
        repository.flushWhenPossible()
        Thread.sleep(1_000)

        assertEquals(0, repository.state.value.pendingStationSummaries)
        // Zero payloads shows the stub received no post at all, neither the dropped count nor the
        // ones recorded after revocation.
        assertEquals(Json.parseToJsonElement("""{"days": {}, "payloads": 0}"""), received())
    }

    @Test
    fun consentRevokedWhileAFlushPostsStaysRevoked() {
        val repository = TelemetryRepository(context)
        repository.grantConsent()
        // Slowing the host keeps the flush in progress when consent is revoked 500 ms later.
        StubServers.control("slow?host=usage-stats.example")
        // The selection starts a flush: its probe and its post take a second each.
        repository.recordSelection("sp-paulistana-fm")
        Thread.sleep(500)
        repository.revokeConsent()
        Thread.sleep(3_000)

        // After the slow post has had time to finish, consent must still read as revoked.
        assertFalse(repository.state.value.enabled)
    }
}
