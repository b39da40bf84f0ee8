/*
 * Test helper: Robolectric's AudioTrack counts all audio written as played at once, so ExoPlayer
 * would run through its buffer instantly and rebuffer without end. This shadow plays what was
 * written at its sample rate by Robolectric's clock.
 */
package br.com.drabemex.app.playback

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var playedFrames = 0.0
    private var lastUptime = -1L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING && lastUptime >= 0) {
            playedFrames += (now - lastUptime) * track.sampleRate / 1_000.0
        }
        lastUptime = now
        // What was not written yet cannot have played.
        playedFrames = minOf(playedFrames, super.getPlaybackHeadPosition().toDouble())
        return playedFrames.toInt()
    }

    @Implementation
    override fun flush() {
        playedFrames = 0.0
        super.flush()
    }
}
