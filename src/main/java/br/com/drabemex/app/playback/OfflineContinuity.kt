/*
 * Keeps a radio playing when its live stream stalls, by moving the shared ExoPlayer onto saved
 * recordings and back to the stream once it works again. onTransition resets or adjusts state when
 * the player's item changes, and tick, called repeatedly, watches for an eight-second stall,
 * drives the recording queue and calls checkRecovery. Recovery plays the live item on a separate
 * muted probe player with growing delays between attempts, and returns to live only after ten
 * seconds of steady probe playback. All player changes go through switchTo, and status text and
 * the current source are published through settings.
 */
package br.com.drabemex.app.playback

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import br.com.drabemex.app.recording.RecordingFiles
import br.com.drabemex.app.recording.RecordingItem
import br.com.drabemex.app.recording.RecordingLibraryRepository

/**
 * clock defaults to elapsedRealtime, so times below are monotonic milliseconds. The
 * availableNetwork result is only null-checked and compared with the previous one to spot a
 * network change.
 */
internal class OfflineContinuity(
    private val context: Context,
    private val player: ExoPlayer,
    private val library: RecordingLibraryRepository,
    private val settings: OfflineSettings,
    private val onOfflineStarted: () -> Unit = {},
    private val onOnlineRestored: () -> Unit = {},
    private val clock: () -> Long = SystemClock::elapsedRealtime,
    private val availableNetwork: () -> Any? = {
        context.getSystemService(ConnectivityManager::class.java)?.activeNetwork
    }
) {
    // The live item to protect. It is null when the chosen item is a recording or offline item,
    // and then tick does nothing.
    private var target: MediaItem? = null
    private var queue = emptyList<RecordingItem>()
    // -1 means no recording chosen yet; a forward step from -1 lands on index 0.
    private var queueIndex = -1
    // Ids of recordings that raised a player error. They are skipped until onTransition clears
    // them for a new station.
    private val failed = mutableSetOf<String>()
    // Last playback position per recording id, so a recording resumes where it was left.
    private val positions = mutableMapOf<String, Long>()
    private var stalledAt: Long? = null
    private var stableSince: Long? = null
    private var probe: ExoPlayer? = null
    private var probeStartedAt = 0L
    private var networkIdentity: Any? = null
    // Probe backoff: 5 s, then 10, 20, 40, and capped at 60 s.
    private var retryDelay = 5_000L
    private var nextProbeAt = 0L
    private var nextEmptyRetryAt = 0L
    // Set after recovery so that the next stall resumes the same recording at its saved position.
    private var resumeLocal = false
    private var offlineActive = false
    // True while a return to live still has to be confirmed by real playback before
    // onOnlineRestored fires.
    private var awaitingLiveConfirmation = false
    // Raised only inside switchTo, so onTransition can tell its own switches from outside changes.
    var switching = false
        private set

    fun onTransition(item: MediaItem?) {
        // Read before publishSource overwrites it, so it reflects the source that was playing
        // before this transition.
        val sourceUnavailable = settings.playbackSource.value?.offline == true
        val current = player.currentMediaItem
        publishSource(current)
        // Stale transitions are ignored, along with those caused by switchTo and offline items
        // that belong to the current target.
        if (switching || item?.mediaId != current?.mediaId ||
            item?.localConfiguration?.uri != current?.localConfiguration?.uri ||
            item != null && item.isOffline() && item.mediaId == target?.mediaId
        ) return
        // Returning to the same live item keeps the queue, failures and positions. Only the stall
        // and probe state is reset, and only when the previous source was offline.
        if (item != null && item.mediaId == target?.mediaId &&
            item.localConfiguration?.uri == target?.localConfiguration?.uri
        ) {
            // Returning to the live stream after offline playback.
            if (sourceUnavailable) {
                releaseProbe()
                stalledAt = null
                awaitingLiveConfirmation = offlineActive
                settings.status.value = "Reconectando a rádio"
                nextProbeAt = 0L
                retryDelay = 5_000L
            }
            return
        }
        // Any other item counts as a new station, so all continuity state is dropped.
        releaseProbe()
        target = item?.takeUnless { it.mediaId.startsWith("recording:") || it.isOffline() }
        stalledAt = null
        queue = emptyList()
        queueIndex = -1
        resumeLocal = false
        failed.clear()
        positions.clear()
        nextProbeAt = 0L
        nextEmptyRetryAt = 0L
        retryDelay = 5_000L
        offlineActive = false
        awaitingLiveConfirmation = false
        settings.status.value = null
    }

    fun tick() {
        publishSource(player.currentMediaItem)
        val item = player.currentMediaItem ?: return
        // When the feature is turned off, an offline item is swapped back to live and the status
        // is cleared.
        if (!settings.enabled.value || target == null || item.mediaId != target?.mediaId) {
            if (!settings.enabled.value && item.isOffline()) {
                restoreLive(clearStatus = true, announceOnline = false)
            }
            if (!settings.enabled.value) {
                settings.status.value = null
                stalledAt = null
            }
            return
        }
        // While paused or suppressed, no stall time accumulates and no probe runs.
        if (!player.playWhenReady || player.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
            stalledAt = null
            releaseProbe()
            return
        }

        val now = clock()
        if (item.isOffline()) {
            // An error marks the recording as failed; both an error and the end of the recording
            // move on to the next one, with its position forgotten.
            if (player.playerError != null || player.playbackState == Player.STATE_ENDED) {
                if (player.playerError != null) failed += item.mediaMetadata.extras!!.getString(OFFLINE_RECORDING)!!
                positions.remove(item.mediaMetadata.extras!!.getString(OFFLINE_RECORDING))
                playNextLocal(forward = true, fromStart = false)
            }
            checkRecovery(now)
            return
        }
        if (player.isPlaying) {
            stalledAt = null
            settings.status.value = "Online · transmissão ao vivo"
            onLivePlaybackReady()
            return
        }

        // Example: if the stall is first seen at t=1000, offline starts at t=9000 or later.
        // Resetting stalledAt to now spaces later attempts another 8 s apart.
        val stalledSince = stalledAt ?: now.also { stalledAt = it }
        if (now - stalledSince >= 8_000L && library.state.value.initialized) {
            enterOffline()
            stalledAt = now
        }
    }

    private fun enterOffline() {
        val live = target ?: return
        // The queue is built once per station: recordings of the same sanitized radio name come
        // first, newest first within each group, and empty or zero-length ones are left out.
        if (queue.isEmpty()) {
            val radioName = RecordingFiles.sanitizeRadioName(live.mediaMetadata.title?.toString().orEmpty())
            queue = library.state.value.items
                .filter { it.sizeBytes > 0L && it.durationMs > 0L }
                .sortedWith(
                    compareBy<RecordingItem> { it.radioName != radioName }
                        .thenByDescending { it.recordedAt }
                )
        }
        // A resume is attempted only if the recording has not failed and is still in the library;
        // otherwise the queue advances.
        if (resumeLocal && queueIndex in queue.indices) {
            resumeLocal = false
            queue[queueIndex].takeIf { it.id !in failed && library.state.value.items.any { stored -> stored.id == it.id } }?.let { item ->
                settings.status.value = "Offline · ${item.displayName}"
                switchTo(offlineMediaItem(live, item), positions[item.id] ?: 0L)
                return
            }
        }
        playNextLocal(forward = true, fromStart = false)
    }

    fun canNavigate(): Boolean {
        val item = player.currentMediaItem ?: return false
        // Counts usable library items, not the queue, so a list built earlier does not hide new
        // recordings.
        return item.isOffline() && library.state.value.items.count { it.sizeBytes > 0L && it.durationMs > 0L && it.id !in failed } > 1
    }

    // The current position is stored first, then the queue is rebuilt and the current recording
    // found. fromStart makes the next recording start at 0.
    fun navigate(forward: Boolean) {
        val item = player.currentMediaItem?.takeIf { it.isOffline() } ?: return
        item.mediaMetadata.extras?.getString(OFFLINE_RECORDING)?.let {
            positions[it] = player.currentPosition
        }
        val live = target
        val radioName = RecordingFiles.sanitizeRadioName(live?.mediaMetadata?.title?.toString().orEmpty())
        queue = library.state.value.items
            .filter { it.sizeBytes > 0L && it.durationMs > 0L }
            .sortedWith(
                compareBy<RecordingItem> { it.radioName != radioName }
                    .thenByDescending { it.recordedAt }
            )
        queueIndex = queue.indexOfFirst { it.id == item.mediaMetadata.extras?.getString(OFFLINE_RECORDING) }
        playNextLocal(forward, fromStart = true)
    }

    private fun playNextLocal(forward: Boolean, fromStart: Boolean) {
        val live = target ?: return
        val available = library.state.value.items.map { it.id }.toSet()
        // Tries every offset from 1 to size with wraparound. Example: index 2 of 3 going forward
        // tries 0, 1, then 2 itself. An empty queue yields null.
        val index = (1..queue.size).asSequence()
            .map { Math.floorMod(queueIndex + if (forward) it else -it, queue.size) }
            .firstOrNull { queue[it].id !in failed && queue[it].id in available }
        if (index == null) {
            settings.status.value = "Sem conexão e sem áudio salvo disponível"
            // If nothing can be played, an offline item goes back to live. Otherwise live is
            // retried at most every 30 s, and only while a network exists.
            if (player.currentMediaItem?.isOffline() == true) {
                restoreLive(clearStatus = false, announceOnline = true)
            } else if (clock() >= nextEmptyRetryAt && availableNetwork() != null) {
                nextEmptyRetryAt = clock() + 30_000
                switchTo(live, 0L)
            }
            return
        }
        queueIndex = index
        val recording = queue[index]
        if (fromStart) positions.remove(recording.id)
        settings.status.value = "Offline · ${recording.displayName}"
        switchTo(offlineMediaItem(live, recording), positions[recording.id] ?: 0L)
        // onOfflineStarted fires once per offline episode, not on every recording change.
        if (!offlineActive) {
            offlineActive = true
            if (settings.announcementsEnabled.value) onOfflineStarted()
        }
    }

    // Silently probes the live stream and switches back once it has played steadily.
    private fun checkRecovery(now: Long) {
        player.currentMediaItem?.takeIf { it.isOffline() } ?: return
        val network = availableNetwork()
        // A changed network drops the probe and resets the backoff, so a probe starts at once.
        if (networkIdentity != network) {
            releaseProbe()
            networkIdentity = network
            nextProbeAt = now
            retryDelay = 5_000L
        }
        if (network == null) return
        if (probe == null && now >= nextProbeAt) {
            probeStartedAt = now
            probe = ExoPlayer.Builder(context).build().apply {
                volume = 0f
                setMediaItem(target!!)
                prepare()
                play()
            }
        }
        val candidate = probe ?: return
        // A probe fails on an error or when it has not played within 25 s, and the next attempt
        // waits retryDelay.
        if (candidate.playerError != null || !candidate.isPlaying && now - probeStartedAt > 25_000L) {
            releaseProbe()
            nextProbeAt = now + retryDelay
            retryDelay = (retryDelay * 2).coerceAtMost(60_000L)
            return
        }
        if (!candidate.isPlaying) {
            stableSince = null
            return
        }
        val since = stableSince ?: now.also { stableSince = it }
        // After 10 s of steady probe playback, the recording position is saved and the player goes
        // back to live. The next probe is held off for 10 s.
        if (now - since >= 10_000L) {
            player.currentMediaItem?.mediaMetadata?.extras?.getString(OFFLINE_RECORDING)?.let {
                positions[it] = player.currentPosition
            }
            resumeLocal = true
            restoreLive(clearStatus = true, announceOnline = true)
            nextProbeAt = now + 10_000
        }
    }

    fun onLivePlaybackReady() {
        // The online announcement waits until live is actually playing, not just selected.
        if (awaitingLiveConfirmation && player.currentMediaItem?.isOffline() != true && player.isPlaying) {
            awaitingLiveConfirmation = false
            offlineActive = false
            if (settings.announcementsEnabled.value) onOnlineRestored()
        }
    }

    private fun restoreLive(clearStatus: Boolean, announceOnline: Boolean) {
        releaseProbe()
        val live = target ?: return
        if (clearStatus) settings.status.value = "Reconectando a rádio"
        // onOnlineRestored is awaited only if an offline episode was announced and the caller
        // wants it; otherwise the episode ends here, so the next one is announced again.
        awaitingLiveConfirmation = offlineActive && announceOnline
        offlineActive = awaitingLiveConfirmation
        retryDelay = 5_000L
        switchTo(live, 0L)
        stalledAt = null
    }

    private fun releaseProbe() {
        probe?.release()
        probe = null
        stableSince = null
    }

    private fun switchTo(item: MediaItem, position: Long) {
        // The caller's play/pause intent is kept across setMediaItem and prepare.
        val playWhenReady = player.playWhenReady
        switching = true
        try {
            player.setMediaItem(item, position)
            publishSource(player.currentMediaItem)
            player.prepare()
            player.playWhenReady = playWhenReady
        } finally {
            // switching is lowered even if a player call throws.
            switching = false
        }
    }

    private fun publishSource(item: MediaItem?) {
        // null when no item is current.
        settings.playbackSource.value = item?.let { ContinuitySource(it, it.isOffline()) }
    }

    // Also clears the published status and source, so observers see nothing stale afterwards.
    fun release() {
        releaseProbe()
        settings.status.value = null
        settings.playbackSource.value = null
    }
}

/*
 * Builds and recognises media items that play a saved recording in place of a live stream while
 * keeping the live item's media id, so the swap keeps the same identity. An item counts as offline
 * when its metadata extras carry the recording id under OFFLINE_RECORDING. currentPlaybackItem
 * uses the continuity source's item only when its id matches the remote item.
 */
internal const val OFFLINE_RECORDING = "offlineRecording"

internal fun MediaItem.isOffline(): Boolean =
    mediaMetadata.extras?.containsKey(OFFLINE_RECORDING) == true

internal fun currentPlaybackItem(
    remote: MediaItem?,
    source: ContinuitySource?,
): MediaItem? = source?.item?.takeIf { it.mediaId == remote?.mediaId } ?: remote

/**
 * True only when neither item is offline and both share media id and "streamUrl" extra; two
 * missing URLs compare equal.
 */
internal fun canResumeExistingLiveItem(
    current: MediaItem?,
    requested: MediaItem,
    offline: Boolean,
): Boolean = !offline &&
    current != null &&
    !current.isOffline() &&
    current.mediaId == requested.mediaId &&
    current.mediaMetadata.extras?.getString("streamUrl") == requested.mediaMetadata.extras?.getString("streamUrl")

internal fun offlineMediaItem(target: MediaItem, recording: RecordingItem): MediaItem =
    MediaItem.Builder()
        .setMediaId(target.mediaId)
        .setUri(recording.uri)
        .setMediaMetadata(
            target.mediaMetadata.buildUpon()
                .setArtist("Offline · ${recording.displayName}")
                .setExtras(
                    Bundle(target.mediaMetadata.extras ?: Bundle()).apply {
                        putBoolean("metadataAvailable", false)
                        putString(OFFLINE_RECORDING, recording.id)
                    },
                ).build(),
        ).build()
