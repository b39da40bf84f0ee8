/*
 * Gets the device's current dial location within fifteen seconds, showing progress through
 * locating and reporting failure through error.
 */
package br.com.drabemex.app.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import br.com.drabemex.app.dial.DialPoint
import br.com.drabemex.app.dial.currentDialLocation
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun locateDialPoint(
    move: (DialPoint) -> Unit,
    locating: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context
) {
    locating.value = true
    error.value = null
    // A thrown exception and a timeout both end as null, so either case shows the message below
    // instead of moving.
    val location = runCatching {
        withTimeoutOrNull(15000L) { currentDialLocation(context) }
    }.getOrNull()
    locating.value = false
    if (location != null) {
        move(location)
    } else {
        error.value = "Localização indisponível. Escolha uma cidade ou um ponto no mapa."
    }
}
