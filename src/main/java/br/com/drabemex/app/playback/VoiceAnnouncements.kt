/*
 * Plays a short spoken notice from a raw resource while lowering the main playback volume through
 * the two volume callbacks. It restores that volume when the notice completes, fails or is
 * cancelled. play first cancels any notice already running, saves and ducks the volume, then
 * creates and starts a MediaPlayer. Completion and error callbacks hand the player to finish,
 * which releases it and restores the volume on the handler's thread. The ducking flag lets the
 * volume be restored at most once per duck.
 */
package br.com.drabemex.app.playback

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.util.Log
import br.com.drabemex.app.R

internal class VoiceAnnouncements(
    context: Context,
    private val handler: Handler,
    private val playbackVolume: () -> Float,
    private val setPlaybackVolume: (Float) -> Unit
) {

    private val appContext = context.applicationContext
    private var announcementPlayer: MediaPlayer? = null
    private var ducking = false
    private var originalVolume = 1f

    fun offline() = play(R.raw.modo_offline, "offline")

    fun online() = play(R.raw.modo_online, "online")

    fun cancel() {
        announcementPlayer?.apply {
            // Listeners are detached before stopping, so this player no longer reaches finish; a
            // finish already posted for it is dropped by the identity check there.
            setOnCompletionListener(null)
            setOnErrorListener(null)
            runCatching { stop() }
            release()
        }
        announcementPlayer = null
        restorePlayerVolume()
    }

    fun release() = cancel()

    private fun play(resourceId: Int, label: String) {
        // Cancelling first restores any volume ducked by an earlier notice, so originalVolume
        // below saves the real level and not an already ducked one.
        cancel()
        originalVolume = playbackVolume()
        ducking = true
        // Example: a volume of 0.5 becomes 0.12, while 0.1 would give 0.024 and is raised to the
        // 0.04 floor.
        setPlaybackVolume((originalVolume * DUCK_VOLUME).coerceAtLeast(MIN_DUCK_VOLUME))

        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val player = MediaPlayer.create(appContext, resourceId, attributes, AudioManager.AUDIO_SESSION_ID_GENERATE)
        if (player == null) {
            Log.e(TAG, "Nao foi possivel preparar o aviso de voz: $label")
            // Creation failed, so no callback will ever run finish; the volume is restored here
            // instead.
            restorePlayerVolume()
            return
        }
        player.setVolume(1f, 1f)
        announcementPlayer = player
        player.setOnCompletionListener { mediaPlayer ->
            Log.i(TAG, "Aviso de voz concluido: $label")
            finish(mediaPlayer)
        }
        player.setOnErrorListener { mediaPlayer, _, _ ->
            Log.e(TAG, "Falha ao reproduzir o aviso de voz: $label")
            finish(mediaPlayer)
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        runCatching {
            player.start()
            Log.i(TAG, "Aviso de voz iniciado: $label")
        }.onFailure { error ->
            Log.e(TAG, "Falha ao iniciar o aviso de voz: $label", error)
            finish(player)
        }
    }

    private fun finish(player: MediaPlayer) {
        handler.post {
            // A cancel or a newer play may have released or replaced this player before the post
            // ran; the stale request then does nothing.
            if (announcementPlayer !== player) return@post
            player.setOnCompletionListener(null)
            player.setOnErrorListener(null)
            player.release()
            announcementPlayer = null
            restorePlayerVolume()
        }
    }

    private fun restorePlayerVolume() {
        // Guards against writing back a stale originalVolume when cancel runs with no notice
        // active.
        if (!ducking) return
        setPlaybackVolume(originalVolume)
        ducking = false
    }

    private companion object {
        const val TAG = "DrabeMexVoice"
        const val DUCK_VOLUME = 0.24f
        const val MIN_DUCK_VOLUME = 0.04f
    }
}
