/*
 * Serializable radio list navigation modes, each with its display label.
 */
package br.com.drabemex.app.playback

import kotlinx.serialization.Serializable

@Serializable enum class RadioNavigationMode(val label: String) {
    FAVORITES("Favoritas"),
    ALL("Todas A-Z"),
}
