/*
 * Tracks whether live playback should be restored and decides when to retry after stream errors.
 * Start, pause and audio-focus events set flags that gate reconnection. onStreamError hands out
 * growing delays until the attempt limit. A validated-network callback can then restart the count,
 * and reset clears all state.
 */
package br.com.drabemex.app.playback

internal class LivePlaybackRecoveryPolicy(
    private val maxReconnectAttempts: Int = DEFAULT_MAX_RECONNECT_ATTEMPTS,
    private val baseReconnectDelayMs: Long = DEFAULT_BASE_RECONNECT_DELAY_MS,
    private val maxReconnectDelayMs: Long = DEFAULT_MAX_RECONNECT_DELAY_MS,
) {
    private var livePlaybackRequested = false
    private var audioFocusInterrupted = false
    private var refreshOnResume = false
    private var reconnectAttempt = 0
    private var awaitingNetwork = false

    /**
     * Returns true when a pause or audio-focus loss happened since the last start, so the caller
     * can refresh the stream before resuming.
     */
    fun onPlaybackStarted(): Boolean {
        val needsRefresh = refreshOnResume
        livePlaybackRequested = true
        audioFocusInterrupted = false
        refreshOnResume = false
        return needsRefresh
    }

    fun onUserPause() {
        livePlaybackRequested = false
        audioFocusInterrupted = false
        refreshOnResume = true
        awaitingNetwork = false
        reconnectAttempt = 0
    }

    fun onAudioFocusLoss() {
        if (livePlaybackRequested) {
            audioFocusInterrupted = true
            refreshOnResume = true
        }
    }

    fun onStreamError(): Long? {
        if (!canReconnect()) return null

        // Set before the limit check, so even after attempts run out, a later validated network
        // can still trigger a reconnect.
        awaitingNetwork = true
        // With the defaults the five delays are 2000, 4000, 8000, 16000 and 30000 ms (the last
        // capped from 32000); the sixth error returns null.
        if (reconnectAttempt >= maxReconnectAttempts) return null

        // Exponential backoff: the base delay doubles per attempt, capped at the maximum.
        val delayMs = minOf(
            maxReconnectDelayMs,
            baseReconnectDelayMs shl reconnectAttempt,
        )
        reconnectAttempt += 1
        return delayMs
    }

    /**
     * Clearing the count gives a fresh backoff sequence once the network returns while playback is
     * still wanted.
     */
    fun onValidatedNetworkAvailable(): Boolean =
        if (awaitingNetwork && canReconnect()) {
            reconnectAttempt = 0
            true
        } else {
            false
        }

    fun onStreamReady() {
        awaitingNetwork = false
        reconnectAttempt = 0
    }

    fun canReconnect(): Boolean = livePlaybackRequested && !audioFocusInterrupted

    fun reset() {
        livePlaybackRequested = false
        audioFocusInterrupted = false
        refreshOnResume = false
        awaitingNetwork = false
        reconnectAttempt = 0
    }

    companion object {
        private const val DEFAULT_MAX_RECONNECT_ATTEMPTS = 5
        private const val DEFAULT_BASE_RECONNECT_DELAY_MS = 2_000L
        private const val DEFAULT_MAX_RECONNECT_DELAY_MS = 30_000L
    }
}
