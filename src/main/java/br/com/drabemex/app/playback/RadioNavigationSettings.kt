/*
 * Navigation options: favourites only by default, enabled, plus an optional station the queue
 * always includes.
 */
package br.com.drabemex.app.playback

import br.com.drabemex.app.data.RadioStation

internal data class RadioNavigationSettings(
    val mode: RadioNavigationMode = RadioNavigationMode.FAVORITES,
    val enabled: Boolean = true,
    val initialStation: RadioStation? = null,
)
