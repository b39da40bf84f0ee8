/*
 * Keeps opt-in daily usage counts per station in private shared preferences and posts them as JSON
 * to a fixed endpoint from a background IO scope. The consent calls set or clear the stored flag.
 * The record calls fold each event into the in-memory summary list under dataLock, persist it,
 * republish state and launch a flush. Flushes run one at a time under flushMutex and wait out a
 * six-hour retry interval unless forced. Each flush probes the endpoint with GET, posts a
 * snapshot, and then subtracts only that snapshot.
 */
package br.com.drabemex.app.telemetry

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class TelemetryRepository(context: Context) {
    companion object {
        const val ENDPOINT = "https://usage-stats.example/api/v1/app-events"
        private const val PREFERENCES_FILE = "anonymous_usage_statistics"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_CONSENT_VERSION = "consent_version"
        private const val KEY_CONSENT_AT = "consent_at"
        private const val KEY_SUMMARIES = "summaries"
        private const val KEY_LAST_ATTEMPT_AT = "last_attempt_at"
        private const val KEY_LAST_SENT_AT = "last_sent_at"
        private const val CONSENT_VERSION = 1
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms. A non-forced flush is skipped until this long after
         * the last attempt.
         */
        private const val RETRY_INTERVAL_MS = 6 * 60 * 60 * 1_000L
        /**
         * 10 × 60 × 1000 = 600,000 ms, the window in recordFailure for the same station and
         * category pair.
         */
        private const val FAILURE_DEBOUNCE_MS = 10 * 60 * 1_000L
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val READ_TIMEOUT_MS = 8_000
        /**
         * 128 × 1024 = 131,072 UTF-8 bytes. A larger body makes postPayload return false before
         * connecting, so the summaries stay pending.
         */
        private const val MAX_PAYLOAD_BYTES = 128 * 1024
    }

    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * SupervisorJob keeps one failed flush coroutine from cancelling the scope for later flushes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val flushMutex = Mutex()
    private val dataLock = Any()
    private val recentFailures = ConcurrentHashMap<String, Long>()
    /**
     * Must be initialized before mutableState, because readState sums this list.
     */
    private var summaries: List<DailyUsageSummary> = readSummaries()
    private val mutableState = MutableStateFlow(readState())
    val state: StateFlow<TelemetryState> = mutableState.asStateFlow()

    /**
     * On construction with valid consent, an unforced flush sends leftovers once six hours have
     * passed since the last attempt.
     */
    init {
        if (mutableState.value.enabled) scheduleFlush()
    }

    /**
     * Stores CONSENT_VERSION so readState still sees consent on later launches. The forced flush
     * ignores the retry interval but does no network work while nothing is pending.
     */
    fun grantConsent() {
        preferences.edit()
            .putBoolean(KEY_ENABLED, true)
            .putInt(KEY_CONSENT_VERSION, CONSENT_VERSION)
            .putLong(KEY_CONSENT_AT, System.currentTimeMillis())
            .apply()
        publishState(true)
        scheduleFlush(force = true)
    }

    /**
     * Clears the summaries under the same lock that record and flush use for their writes.
     * KEY_LAST_SENT_AT is kept, so lastSentAt is still reported after revocation.
     */
    fun revokeConsent() {
        synchronized(dataLock) {
            summaries = emptyList()
            preferences.edit()
                .putBoolean(KEY_ENABLED, false)
                .remove(KEY_CONSENT_VERSION)
                .remove(KEY_CONSENT_AT)
                .remove(KEY_SUMMARIES)
                .remove(KEY_LAST_ATTEMPT_AT)
                .apply()
        }
        recentFailures.clear()
        publishState(false)
    }

    fun recordSelection(stationId: String) = record(stationId, UsageEvent.SELECTED)

    fun recordConfirmedListening(stationId: String) =
        record(stationId, UsageEvent.CONFIRMED_LISTENING)

    /**
     * The map is updated even when the event is dropped, so the window slides. With failures for
     * "s:c" at 0, 5 and 12 minutes, only the first is recorded, because each gap to the previous
     * entry is under ten minutes.
     */
    fun recordFailure(stationId: String, category: String) {
        if (!state.value.enabled) return
        val key = "$stationId:$category"
        val now = System.currentTimeMillis()
        val previous = recentFailures.put(key, now)
        if (previous != null && now - previous < FAILURE_DEBOUNCE_MS) return
        record(stationId, UsageEvent.FAILURE, category)
    }

    fun flushWhenPossible() = scheduleFlush(force = true)

    /**
     * Silently ignores events while disabled or when validTelemetryStationId rejects the id.
     */
    private fun record(
        stationId: String,
        event: UsageEvent,
        category: String? = null
    ) {
        if (!state.value.enabled || !validTelemetryStationId(stationId)) return
        synchronized(dataLock) {
            summaries = addUsageEvent(
                summaries,
                LocalDate.now(ZoneOffset.UTC).toString(),
                stationId,
                event,
                category
            )
            persistSummaries()
        }
        // As in flush: a revocation meanwhile stays in force.
        publishState(state.value.enabled)
        // Unforced, so this usually returns early within six hours of the previous attempt.
        scheduleFlush()
    }

    private fun scheduleFlush(force: Boolean = false) {
        scope.launch { flush(force) }
    }

    private suspend fun flush(force: Boolean) {
        flushMutex.withLock {
            if (!state.value.enabled) return
            val now = System.currentTimeMillis()
            val lastAttemptAt = preferences.getLong(KEY_LAST_ATTEMPT_AT, 0L)
            // Example: last attempt at 08:00, unforced flush at 13:00; 5 h < 6 h, so it returns.
            if (!force && now - lastAttemptAt < RETRY_INTERVAL_MS) return
            // Reads the list reference under the lock. Later records replace the field, so the
            // list held here stays the one that gets sent and subtracted.
            val payloadSummaries = synchronized(dataLock) { summaries }
            if (payloadSummaries.isEmpty()) return
            // Written before any network work, so an unreachable endpoint or a failed post still
            // delays the next unforced try by six hours.
            preferences.edit().putLong(KEY_LAST_ATTEMPT_AT, now).apply()
            // A GET that does not return 200 or 204 aborts the flush before any data is posted.
            if (!endpointAvailable()) return
            val payload = TelemetryPayload(
                appVersion = installedVersionName(),
                androidMajor = Build.VERSION.SDK_INT,
                sentAt = Instant.now().toString(),
                days = payloadSummaries
            )
            val encoded = json.encodeToString(TelemetryPayload.serializer(), payload)
            if (postPayload(encoded)) {
                synchronized(dataLock) {
                    // Only the sent snapshot is removed; events recorded meanwhile stay pending.
                    summaries = subtractSentUsage(summaries, payloadSummaries)
                    persistSummaries()
                    preferences.edit().putLong(KEY_LAST_SENT_AT, now).apply()
                }
                // A revocation while the post was in flight stays in force.
                publishState(state.value.enabled)
            }
        }
    }

    /**
     * Any exception while reading the response, such as a timeout, counts as unavailable. The
     * connection is always disconnected afterwards.
     */
    private fun endpointAvailable(): Boolean {
        val connection = openConnection("GET")
        return try {
            connection.responseCode in listOf(200, 204)
        } catch (_: Exception) {
            false
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Only 200, 202 and 204 count as delivered. Any other code or exception leaves the summaries
     * for a later flush.
     */
    private fun postPayload(body: String): Boolean {
        val encoded = body.toByteArray(Charsets.UTF_8)
        if (encoded.size > MAX_PAYLOAD_BYTES) return false
        val connection = openConnection("POST").apply {
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        return try {
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            connection.responseCode in listOf(200, 202, 204)
        } catch (_: Exception) {
            false
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Only configures the request. The network exchange starts when the response code or the
     * output stream is accessed.
     */
    private fun openConnection(method: String): HttpURLConnection =
        (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("User-Agent", "DrabeMex-Android/${installedVersionName()}")
        }

    /**
     * A null versionName becomes "unknown", in both the payload and the User-Agent.
     */
    private fun installedVersionName(): String =
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: "unknown"

    /**
     * A missing or undecodable stored string yields an empty list. The stored string stays until
     * the next persistSummaries overwrites it.
     */
    private fun readSummaries(): List<DailyUsageSummary> {
        val encoded = preferences.getString(KEY_SUMMARIES, null) ?: return emptyList()
        return runCatching {
            json.decodeFromString(
                ListSerializer(DailyUsageSummary.serializer()),
                encoded
            )
        }.getOrDefault(emptyList())
    }

    /**
     * Callers hold dataLock. apply() queues the write asynchronously.
     */
    private fun persistSummaries() {
        preferences.edit()
            .putString(
                KEY_SUMMARIES,
                json.encodeToString(ListSerializer(DailyUsageSummary.serializer()), summaries)
            )
            .apply()
    }

    /**
     * A stored flag with a different consent version reads as disabled. Pending counts station
     * entries across all days: two days with 3 and 1 stations give 4.
     */
    private fun readState(): TelemetryState {
        val enabled = preferences.getBoolean(KEY_ENABLED, false) &&
            preferences.getInt(KEY_CONSENT_VERSION, 0) == CONSENT_VERSION
        val pending = summaries.sumOf { it.stations.size }
        val lastSentAt = preferences.getLong(KEY_LAST_SENT_AT, 0L).takeIf { it > 0L }
        return TelemetryState(enabled, pending, lastSentAt)
    }

    /**
     * Callers pass the enabled value, so record and flush republish the current one instead of
     * re-enabling after a revocation.
     */
    private fun publishState(enabled: Boolean) {
        val pending = synchronized(dataLock) { summaries.sumOf { it.stations.size } }
        val lastSentAt = preferences.getLong(KEY_LAST_SENT_AT, 0L).takeIf { it > 0L }
        mutableState.value = TelemetryState(enabled, pending, lastSentAt)
    }
}
