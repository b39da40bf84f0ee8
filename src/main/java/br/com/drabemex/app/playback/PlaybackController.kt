/*
 * Wraps a Media3 MediaController bound to RadioPlaybackService and turns its player into one
 * StateFlow of PlaybackState for the UI. Commands go straight to the controller; while the
 * asynchronous connection is still pending, the last requested station or recording is stored and
 * replayed once connect() succeeds. Every player event rebuilds the state in publishState, which
 * also drives the confirmed-listening timer, and then updateMetadataPolling starts or stops a
 * coroutine that fetches now-playing data. Changes to the offline status or playback source
 * rebuild the state the same way. Coroutines run on the main dispatcher and the connection
 * callback runs on the main executor.
 */
package br.com.drabemex.app.playback

import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import br.com.drabemex.app.DrabeMexApplication
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.recording.RecordingItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine

class PlaybackController(context: Context) {
    companion object {
        /**
         * Pause after each now-playing fetch; the fetch time adds to it, so a 2 s fetch gives
         * about 32 s between fetch starts.
         */
        private const val METADATA_REFRESH_MS = 30_000L
        /**
         * How long a station must keep playing before one confirmed-listening event is recorded
         * for it.
         */
        private const val CONFIRMED_LISTENING_MS = 30_000L
    }

    private val appContext = context.applicationContext
    /**
     * Every access casts the application context, so it must be a DrabeMexApplication or the cast
     * throws.
     */
    private val application get() = appContext as DrabeMexApplication
    /**
     * SupervisorJob keeps one failing child (a poller or timer) from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val nowPlayingClient = NowPlayingClient()
    /**
     * Null until the connection future completes; commands issued before then are parked in
     * pendingStation or pendingRecording.
     */
    private var mediaController: MediaController? = null
    /**
     * At most one pending request survives: play(station) drops pendingRecording and
     * play(recording) drops pendingStation.
     */
    private var pendingStation: RadioStation? = null
    private var pendingRecording: RecordingItem? = null
    private var metadataJob: Job? = null
    /**
     * Media id the running poll job serves, so repeated events for the same station do not restart
     * it.
     */
    private var metadataStationId: String? = null
    private var confirmedListeningJob: Job? = null
    private var confirmedListeningStationId: String? = null
    /**
     * Reset only when the eligible station changes, so pausing and resuming the same station never
     * reports twice.
     */
    private var confirmedListeningReported = false

    // Station last chosen by the user; used to detect a change of station.
    private var selectedStation: RadioStation? = null

    private val mutableState = MutableStateFlow(PlaybackState())
    val state: StateFlow<PlaybackState> = mutableState.asStateFlow()
    internal val navigationState: StateFlow<RadioNavigationSettings>
        get() = application.radioNavigationRepository.state

    fun setNavigationMode(mode: RadioNavigationMode) = application.radioNavigationRepository.setMode(mode)

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            publishState(player)
            updateMetadataPolling(player)
        }

        // Failure telemetry needs a radio id, so recordings (which have none) and offline playback
        // are not counted. The message set here lasts only until the next publishState, which
        // writes its own message while playerError is set.
        override fun onPlayerError(error: PlaybackException) {
            val stationId = mutableState.value.radioId
            if (stationId != null && !mutableState.value.isOffline) {
                application.telemetryRepository.recordFailure(stationId, telemetryCategory(error))
            }
            mutableState.value = mutableState.value.copy(
                errorMessage = "A conexão caiu. A rádio será retomada quando a rede voltar."
            )
        }
    }

    init {
        connect()
        // Until a playback source is known, only the offline status is updated.
        scope.launch {
            // Emits once both flows have a value and again whenever either changes.
            combine(
                application.offlineSettings.status,
                application.offlineSettings.playbackSource,
            ) { status, source -> status to source }
                .collect { (status, source) ->
                    val player = mediaController
                    // Without a connected player and a known source, only offlineStatus is
                    // refreshed and the rest of the state is kept.
                    if (player != null && source != null) {
                        publishState(player)
                        updateMetadataPolling(player)
                    } else {
                        mutableState.value = mutableState.value.copy(continuityStatus = status)
                    }
                }
        }
    }

    fun play(
        station: RadioStation,
        navigationMode: RadioNavigationMode = application.radioNavigationRepository.state.value.mode,
        navigationEnabled: Boolean = true
    ) {
        // Remembering the station and starting navigation happen even when the controller is not
        // connected yet.
        application.autoPlaySettings.remember(station)
        application.radioNavigationRepository.start(station, navigationMode, navigationEnabled)
        // Now-playing data is cleared only when the station changes, so tapping the current
        // station again keeps its song title.
        if (selectedStation?.id != station.id) {
            clearNowPlaying()
        }
        selectedStation = station
        pendingRecording = null
        val player = mediaController
        if (player == null) {
            // When connect() replays this, it uses the repository's current mode and enabled flag,
            // not this call's arguments.
            pendingStation = station
            return
        }
        val item = station.toMediaItem()
        // Resume the already loaded live item instead of reloading it, unless
        // the player has failed, is idle or has ended.
        if (canResumeExistingLiveItem(
                currentPlaybackItem(
                    player.currentMediaItem,
                    application.offlineSettings.playbackSource.value,
                ),
                item,
                mutableState.value.isOffline,
            ) && player.playerError == null &&
            player.playbackState != Player.STATE_IDLE &&
            player.playbackState != Player.STATE_ENDED
        ) {
            if (!player.isPlaying) player.play()
            return
        }
        // Resetting the position and calling prepare() are needed because the player may be idle,
        // failed or ended here.
        player.setMediaItem(item, true)
        player.prepare()
        player.play()
    }

    fun play(recording: RecordingItem) {
        // Dropping the selected station and stopping the poller first keeps a fetch for the old
        // station from writing over the recording's state.
        selectedStation = null
        pendingStation = null
        stopMetadataPolling()
        clearNowPlaying()
        val player = mediaController
        if (player == null) {
            pendingRecording = recording
            return
        }
        val targetId = recording.mediaId()
        // If the recording is already loaded it is resumed instead of reloaded, and a finished one
        // is rewound to the start.
        if (player.currentMediaItem?.mediaId == targetId) {
            if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
            // A recording that failed leaves the player idle; it has to be prepared again.
            if (player.playbackState == Player.STATE_IDLE) player.prepare()
            if (!player.isPlaying) player.play()
        } else {
            player.setMediaItem(recording.toMediaItem(), true)
            player.prepare()
            player.play()
        }
    }

    fun togglePlayPause() {
        val player = mediaController ?: return
        when {
            // playWhenReady rather than isPlaying, so a buffering player is paused too; with no
            // current item nothing happens.
            player.playWhenReady -> player.pause()
            player.currentMediaItem != null -> {
                // Only a finished recording is rewound; an ended live stream is just told to play.
                if (player.playbackState == Player.STATE_ENDED &&
                    player.currentMediaItem?.mediaId?.startsWith("recording:") == true
                ) {
                    player.seekTo(0)
                }
                player.play()
            }
        }
    }

    fun next() {
        val player = mediaController ?: return
        // Ignored when the player does not currently offer the command.
        if (player.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT)) player.seekToNext()
    }

    fun previous() {
        val player = mediaController ?: return
        if (player.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS)) player.seekToPrevious()
    }

    fun stop() {
        selectedStation = null
        // Nothing waiting for the controller connection is replayed after a stop.
        pendingStation = null
        pendingRecording = null
        stopMetadataPolling()
        mediaController?.apply {
            stop()
            clearMediaItems()
        }
        // Replacing the whole state also clears titles and errors, keeping only whether a
        // controller exists.
        mutableState.value = PlaybackState(connected = mediaController != null)
    }

    fun stopIfPlaying(recording: RecordingItem) {
        // Matches either the recording id in the state or the item's offlineRecording extra; e.g.
        // a recording with id "abc" stops playback when either equals "abc", otherwise nothing
        // happens.
        if (mutableState.value.recordingId != recording.id &&
            mediaController?.currentMediaItem?.mediaMetadata?.extras?.getString(OFFLINE_RECORDING) != recording.id
        ) {
            return
        }
        stop()
    }

    private fun connect() {
        val sessionToken = SessionToken(appContext, ComponentName(appContext, RadioPlaybackService::class.java))
        val future = MediaController.Builder(appContext, sessionToken).buildAsync()
        // The listener runs on the main executor, so mediaController and the pending fields change
        // on the main thread.
        future.addListener({
            runCatching { future.get() }.onSuccess { controller ->
                mediaController = controller
                controller.addListener(listener)
                // State is published before pending requests are replayed, so connected is already
                // true when they start.
                publishState(controller)
                pendingStation?.let {
                    pendingStation = null
                    play(
                        it,
                        application.radioNavigationRepository.state.value.mode,
                        application.radioNavigationRepository.state.value.enabled,
                    )
                }
                pendingRecording?.let { recording ->
                    pendingRecording = null
                    play(recording)
                }
            }.onFailure {
                // A failed connection replaces the whole state; nothing retries it.
                mutableState.value = PlaybackState(errorMessage = "Não foi possível iniciar o player.")
            }
        }, ContextCompat.getMainExecutor(appContext))
    }

    private fun publishState(player: Player) {
        val item = currentPlaybackItem(
            player.currentMediaItem,
            application.offlineSettings.playbackSource.value,
        )
        val metadata = item?.mediaMetadata
        // Splits the media id: "recording:xyz" gives recordingId "xyz" and no radioId, while any
        // other id becomes radioId.
        val recordingId = item?.mediaId?.takeIf { it.startsWith("recording:") }?.removePrefix("recording:")
        val radioId = item?.mediaId?.takeUnless { it.startsWith("recording:") }
        val current = mutableState.value
        val sameNowPlayingTarget = (recordingId != null && current.recordingId == recordingId) ||
            (radioId != null && current.radioId == radioId)
        // Now-playing values from the previous state are carried over only when it describes the
        // same station or recording; switching targets starts them empty.
        val carriedOverride = current.takeIf { sameNowPlayingTarget }
        val itemArtworkUrl = metadata?.artworkUri?.toString()
        // Offline playback never shows now-playing text, including when the previous state was
        // offline.
        val hideNowPlaying = item?.isOffline() == true || carriedOverride?.isOffline == true
        val nowPlayingTitle = if (hideNowPlaying) null else carriedOverride?.nowPlayingTitle
        val nowPlayingArtist = if (hideNowPlaying) null else carriedOverride?.nowPlayingArtist
        val songArtworkUrl = if (item?.isOffline() == true) {
            null
        } else {
            val currentArtwork = player.mediaMetadata.artworkUri?.toString()
            // Artwork from the player that differs from the item's own artwork is treated as
            // per-song art; otherwise the value the poller wrote earlier is kept.
            if (currentArtwork != null && currentArtwork != itemArtworkUrl) {
                currentArtwork
            } else {
                carriedOverride?.songArtworkUrl
            }
        }
        mutableState.value = PlaybackState(
            connected = true,
            radioId = radioId,
            recordingId = recordingId,
            title = metadata?.title?.toString(),
            subtitle = metadata?.artist?.toString(),
            artworkUrl = itemArtworkUrl,
            nowPlayingTitle = nowPlayingTitle,
            nowPlayingArtist = nowPlayingArtist,
            songArtworkUrl = songArtworkUrl,
            canGoNext = player.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT),
            canGoPrevious = player.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS),
            isPlaying = player.isPlaying,
            isBuffering = player.playbackState == Player.STATE_BUFFERING,
            isReconnecting = radioId != null && item?.isOffline() != true &&
                player.playWhenReady && player.playerError != null,
            isOffline = item?.isOffline() == true,
            continuityStatus = application.offlineSettings.status.value,
            errorMessage = if (player.playerError != null) {
                if (recordingId == null) "Reconectando a rádio." else "Não foi possível reproduzir esta gravação."
            } else {
                null
            },
        )
        // Runs after every rebuild so the timer follows the newly published isPlaying and radioId.
        updateConfirmedListeningTelemetry()
    }

    private fun updateConfirmedListeningTelemetry() {
        val current = mutableState.value
        // Only live, non-offline station playback can earn a confirmed listen.
        val eligibleStationId = current.radioId?.takeIf { !current.isRecordingPlayback && !current.isOffline }
        if (eligibleStationId != confirmedListeningStationId) {
            confirmedListeningJob?.cancel()
            confirmedListeningJob = null
            confirmedListeningStationId = eligibleStationId
            confirmedListeningReported = false
        }
        if (eligibleStationId != null && current.isPlaying && !confirmedListeningReported) {
            // A running timer is not restarted, so repeated events during playback do not push the
            // 30 s deadline back.
            if (confirmedListeningJob?.isActive == true) return
            confirmedListeningJob = scope.launch {
                delay(CONFIRMED_LISTENING_MS)
                val latest = mutableState.value
                // Re-checked after the delay because the station or playing state may have
                // changed. Example: play at 0 s, pause at 10 s cancels the timer, resume at 20 s
                // starts a new one, and the report lands at 50 s.
                if (latest.radioId == eligibleStationId && latest.isPlaying && !latest.isOffline) {
                    application.telemetryRepository.recordConfirmedListening(eligibleStationId)
                    confirmedListeningReported = true
                }
                // Cleared even when nothing was reported, so a later event can start a fresh
                // timer.
                confirmedListeningJob = null
            }
        } else if (!current.isPlaying) {
            confirmedListeningJob?.cancel()
            confirmedListeningJob = null
        }
    }

    private fun updateMetadataPolling(player: Player) {
        val item = currentPlaybackItem(
            player.currentMediaItem,
            application.offlineSettings.playbackSource.value,
        )
        val stationId = item?.mediaId
        val extras = item?.mediaMetadata?.extras
        val streamUrl = extras?.getString("streamUrl")
        // Polling needs a live item that is playing, marked metadataAvailable, with a streamUrl
        // and a media id; anything else stops it.
        if (item?.isOffline() == true || !player.isPlaying || extras?.getBoolean("metadataAvailable") != true || streamUrl == null || stationId == null) {
            stopMetadataPolling()
            return
        }
        // Already polling this station, so the running loop is kept.
        if (metadataStationId == stationId && metadataJob?.isActive == true) return
        stopMetadataPolling()
        metadataStationId = stationId
        metadataJob = scope.launch {
            while (isActive) {
                // A failed fetch leaves the shown values unchanged and is retried after the usual
                // delay.
                val result = runCatching { nowPlayingClient.fetch(streamUrl) }
                if (result.isSuccess) {
                    val metadata = result.getOrNull()
                    // The station may have changed or gone offline while the fetch ran, so the
                    // result is written only if it still matches.
                    if (mutableState.value.radioId == stationId && !mutableState.value.isOffline) {
                        mutableState.value = mutableState.value.copy(
                            nowPlayingTitle = metadata?.title,
                            nowPlayingArtist = metadata?.artist,
                            songArtworkUrl = metadata?.artworkUrl,
                        )
                    }
                }
                delay(METADATA_REFRESH_MS)
            }
        }
    }

    private fun stopMetadataPolling() {
        metadataJob?.cancel()
        metadataJob = null
        // Clearing the id makes the next updateMetadataPolling call start a new job instead of
        // skipping.
        metadataStationId = null
    }

    private fun clearNowPlaying() {
        // Only the now-playing fields are cleared; station, recording and player flags stay as
        // they were.
        mutableState.value = mutableState.value.copy(
            nowPlayingTitle = null,
            nowPlayingArtist = null,
            songArtworkUrl = null,
        )
    }
}
