/*
 * Test host: binds RadioPlaybackService as the system would, so PlaybackController's session
 * connects under Robolectric.
 */
package br.com.drabemex.app.playback

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import br.com.drabemex.app.DrabeMexApplication
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

internal fun bindPlaybackService(app: DrabeMexApplication): ServiceController<RadioPlaybackService> {
    SilentAudioDecoders.register()
    val service = Robolectric.buildService(RadioPlaybackService::class.java).create()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, RadioPlaybackService::class.java),
        service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
    )
    return service
}
