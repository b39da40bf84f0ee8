/*
 * Runs live radio playback as a Media3 session service: an ExoPlayer with a ten-band equalizer in
 * its audio sink, an offline continuity helper and spoken announcements, all created in onCreate
 * and released in onDestroy. Media controllers talk to a RadioNavigationPlayer wrapper, whose
 * station queue is rebuilt whenever the catalog, navigation settings or dial state emits. A player
 * listener and a default network callback report pauses, errors, ready states and validated
 * networks to LivePlaybackRecoveryPolicy, which decides when a live item is reloaded. Reloads and
 * reconnects run on the main-looper handler, and at most one reconnect runnable is pending at a
 * time. Offline items and recordings are kept out of the live refresh and reconnect paths.
 */
package br.com.drabemex.app.playback

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import br.com.drabemex.app.DrabeMexApplication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine

@UnstableApi
class RadioPlaybackService : MediaSessionService() {
    /**
     * Null until onCreate builds it and again after onDestroy; onGetSession hands out whatever is
     * stored here.
     */
    private var mediaSession: MediaSession? = null
    private lateinit var player: ExoPlayer
    /**
     * SupervisorJob keeps one failing collector from cancelling the others, and Main.immediate
     * runs the collectors on the main thread, the same thread the handler uses for player work.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val handler = Handler(Looper.getMainLooper())
    private var voiceAnnouncements: VoiceAnnouncements? = null
    private var offline: OfflineContinuity? = null
    /**
     * Holds the one posted reconnect so that a new schedule, a user pause or an item change can
     * remove it before it runs.
     */
    private var reconnectRunnable: Runnable? = null
    /**
     * Set just before the service reloads the live item itself, so the play/pause changes caused
     * by that reload return early in onPlayWhenReadyChanged; cleared when the player reaches READY
     * or moves to another item.
     */
    private var refreshingLiveStream = false
    /**
     * Registration happens last in onCreate, so onDestroy unregisters only when this flag shows it
     * happened.
     */
    private var networkCallbackRegistered = false
    private lateinit var connectivityManager: ConnectivityManager
    internal lateinit var equalizerProcessor: TenBandEqualizerAudioProcessor
    private val recoveryPolicy = LivePlaybackRecoveryPolicy()

    // Drives the offline continuity once per second while the service lives.
    private val offlineTick = object : Runnable {
        override fun run() {
            offline?.tick()
            handler.postDelayed(this, 1_000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        val attributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(MINIMUM_RETRY_COUNT))
        // Keeps 3 to 12 s of audio buffered, starts after 1 s and resumes after a stall once 2 s
        // are buffered.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                MIN_BUFFER_MS,
                MAX_BUFFER_MS,
                PLAYBACK_BUFFER_MS,
                REBUFFER_MS,
            )
            .build()
        // The lambda reads the repository's current state on each call, so equalizer changes are
        // picked up without rebuilding the player.
        equalizerProcessor = TenBandEqualizerAudioProcessor {
            (application as DrabeMexApplication).equalizerRepository.state.value
        }
        // Overrides the sink so the equalizer sits in the audio processor chain, while float
        // output and playback params still follow the flags the factory passes in.
        val renderersFactory = object : DefaultRenderersFactory(this) {
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean,
            ) = DefaultAudioSink.Builder(context)
                .setAudioProcessors(arrayOf(equalizerProcessor))
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .build()
        }
        player = ExoPlayer.Builder(this, renderersFactory)
            .setAudioAttributes(attributes, /* handleAudioFocus = */ true)
            .setHandleAudioBecomingNoisy(true)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .build().also { it.addListener(playerListener) }
        val app = application as DrabeMexApplication
        voiceAnnouncements = VoiceAnnouncements(
            context = this,
            handler = handler,
            playbackVolume = { player.volume },
            setPlaybackVolume = { player.volume = it },
        )
        offline = OfflineContinuity(
            context = this,
            player = player,
            library = app.recordingLibraryRepository,
            settings = app.offlineSettings,
            onOfflineStarted = { voiceAnnouncements?.offline() },
            onOnlineRestored = { voiceAnnouncements?.online() },
        )
        serviceScope.launch { app.recordingLibraryRepository.initialize() }
        handler.post(offlineTick)
        // A var captured by the stationQueue lambda; the combine collector below reassigns it, so
        // the session player always reads the newest queue.
        var navigationQueue = radioNavigationQueue(
            stations = app.radioRepository.state.value.stations,
            settings = app.radioNavigationRepository.state.value,
            dial = app.dialRepository.state.value,
        )
        val sessionPlayer = RadioNavigationPlayer(
            player = player,
            canNavigateOffline = { offline?.canNavigate() == true },
            playOffline = { offline?.navigate(it) },
            stationQueue = { navigationQueue },
            contextStationId = {
                val dial = app.dialRepository.state.value
                if (dial.active) dial.stationId ?: player.currentMediaItem?.mediaId
                else player.currentMediaItem?.mediaId
            },
        )
        mediaSession = MediaSession.Builder(this, sessionPlayer).build()
        serviceScope.launch { app.radioRepository.initialize() }
        serviceScope.launch {
            // Each emission of any of the three flows rebuilds the queue, stores it, then asks the
            // session player to refresh navigation.
            combine(
                app.radioRepository.state,
                app.radioNavigationRepository.state,
                app.dialRepository.state,
            ) { catalog, settings, dial ->
                radioNavigationQueue(catalog.stations, settings, dial)
            }.collect { navigationQueue = it; sessionPlayer.refreshNavigation() }
        }
        serviceScope.launch {
            app.recordingLibraryRepository.state
                .collect { sessionPlayer.refreshNavigation() }
        }
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Callbacks for the default network arrive off the main thread;
        // onValidatedNetworkAvailable moves the work onto the handler.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        networkCallbackRegistered = true
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        // Stopping the tick and any pending reconnect before releasing the player keeps posted
        // runnables from touching a released player.
        handler.removeCallbacks(offlineTick)
        voiceAnnouncements?.release()
        offline?.release()
        serviceScope.cancel()
        cancelPendingReconnect()
        if (networkCallbackRegistered) {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
        // Removing the listener first keeps release-time state changes from driving recovery or
        // reconnects.
        player.removeListener(playerListener)
        mediaSession?.release()
        player.release()
        mediaSession = null
        super.onDestroy()
    }

    private val playerListener = object : Player.Listener {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // While offline continuity is switching items, the play/pause changes it causes are
            // ignored here.
            if (offline?.switching == true) return
            val item = player.currentMediaItem
            // Offline items only inform the policy of focus loss, pause or start and re-prepare an
            // idle player; they are never refreshed or reconnected as live streams.
            if (item?.isOffline() == true) {
                if (!playWhenReady) {
                    if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) {
                        recoveryPolicy.onAudioFocusLoss()
                    } else {
                        recoveryPolicy.onUserPause()
                        cancelPendingReconnect()
                    }
                } else {
                    recoveryPolicy.onPlaybackStarted()
                    if (player.playbackState == Player.STATE_IDLE) player.prepare()
                }
                return
            }
            if (refreshingLiveStream) return
            if (item == null || item.isRecording) return
            // Focus loss is recorded without cancelling the pending reconnect or announcements,
            // unlike the user-pause branch below.
            if (!playWhenReady &&
                reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS
            ) {
                recoveryPolicy.onAudioFocusLoss()
                return
            }
            if (!playWhenReady) {
                voiceAnnouncements?.cancel()
                recoveryPolicy.onUserPause()
                cancelPendingReconnect()
                return
            }
            // A true result from onPlaybackStarted means the policy wants the live item reloaded
            // on this resume, rather than playing on from the old buffer.
            if (recoveryPolicy.onPlaybackStarted() && player.currentMediaItem != null) {
                refreshCurrentLiveStream()
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Reaching READY ends any reload started by the service, so later play/pause changes
            // are handled again.
            if (playbackState == Player.STATE_READY) {
                refreshingLiveStream = false
                recoveryPolicy.onStreamReady()
                offline?.onLivePlaybackReady()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            if (player.currentMediaItem?.isOffline() == true) return
            val item = player.currentMediaItem
            // Only live items schedule a reconnect; errors on recordings are left to the player.
            if (item != null && !item.isRecording) scheduleReconnect()
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            offline?.onTransition(mediaItem)
            val app = application as DrabeMexApplication
            // While the dial is active, the station whose id matches the new item's mediaId is
            // remembered; no match or a null item remembers nothing.
            if (app.dialRepository.state.value.active) {
                app.radioRepository.state.value.stations.firstOrNull { station ->
                    station.id == mediaItem?.mediaId
                }?.let(app.dialRepository::remember)
            }
            // A reconnect scheduled for the previous item must not fire after the switch.
            reconnectRunnable?.let(handler::removeCallbacks)
            reconnectRunnable = null
            refreshingLiveStream = false
            // During an offline switch the policy keeps its state; otherwise it restarts, and a
            // playing live item counts as started.
            if (offline?.switching == true) return
            recoveryPolicy.reset()
            if (player.playWhenReady && mediaItem != null && !mediaItem.isRecording) {
                recoveryPolicy.onPlaybackStarted()
            }
        }
    }

    private fun refreshCurrentLiveStream() {
        val item = player.currentMediaItem ?: return
        if (item.isRecording || item.isOffline()) return
        Log.i(TAG, "Atualizando stream ao vivo apos retomar ${item.mediaId}")
        // Set before pause() so the playWhenReady changes from pause and play below return early
        // at the refreshingLiveStream check.
        refreshingLiveStream = true
        cancelPendingReconnect()
        player.pause()
        // Setting the same item again with resetPosition true drops the old buffer and reconnects
        // to the stream from the start.
        player.setMediaItem(item, /* resetPosition = */ true)
        player.prepare()
        player.play()
    }

    private fun scheduleReconnect() {
        val item = player.currentMediaItem ?: return
        if (item.isRecording) return
        // onStreamError gives the delay for the next attempt, or null when no reconnect should be
        // scheduled.
        recoveryPolicy.onStreamError()?.let { delay ->
            scheduleReconnect(item, delay)
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // A newly available default network is handled like a validated one, and the policy
        // decides whether it triggers a resume.
        override fun onAvailable(network: Network) = onValidatedNetworkAvailable()

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            if (networkCapabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                )
            ) {
                onValidatedNetworkAvailable()
            }
        }
    }

    private fun onValidatedNetworkAvailable() {
        handler.post {
            val item = player.currentMediaItem ?: return@post
            if (item.isRecording || item.isOffline()) return@post
            // The policy decides whether this network event should resume playback; otherwise
            // nothing is scheduled.
            if (!recoveryPolicy.onValidatedNetworkAvailable()) return@post
            Log.i(TAG, "Rede validada; retomando ${item.mediaId}")
            scheduleReconnect(item, delayMillis = 0L)
        }
    }

    /**
     * Replaces any pending reconnect; the runnable checks the state again when it runs, because
     * the item or the policy may have changed during the delay.
     */
    private fun scheduleReconnect(mediaItem: MediaItem, delayMillis: Long) {
        cancelPendingReconnect()
        Log.w(TAG, "Reconexao da radio ${mediaItem.mediaId} em ${delayMillis}ms")
        reconnectRunnable = Runnable {
            if (player.currentMediaItem?.isOffline() == true) return@Runnable
            if (!recoveryPolicy.canReconnect()) return@Runnable
            // Marks the reload as the service's own, so the resulting play does not trigger a
            // second refresh through onPlayWhenReadyChanged.
            refreshingLiveStream = true
            player.setMediaItem(mediaItem, true)
            player.prepare()
            player.play()
        }.also { handler.postDelayed(it, delayMillis) }
    }

    private fun cancelPendingReconnect() {
        reconnectRunnable?.let(handler::removeCallbacks)
        reconnectRunnable = null
    }

    companion object {
        /**
         * Buffer sizes are in milliseconds and feed DefaultLoadControl in onCreate; the retry
         * count feeds the load error policy.
         */
        private const val MAX_BUFFER_MS = 12000
        private const val MINIMUM_RETRY_COUNT = 6
        private const val MIN_BUFFER_MS = 3000
        private const val PLAYBACK_BUFFER_MS = 1000
        private const val REBUFFER_MS = 2000
        private const val TAG = "DrabeMexPlayback"
    }
}
