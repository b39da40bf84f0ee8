/*
 * Draws the dial's transport row: a previous button, a large round play/pause button and a next
 * button, all read from the given MainScreenUiState. The playback flag isOffline switches the row
 * between radio stations and offline files, which changes the labels, the enable rules and what
 * the centre button does. Callers pass navigate(false) for previous, navigate(true) for next, plus
 * toggle and tune callbacks.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import br.com.drabemex.app.data.RadioStation

/**
 * Teal used as the content colour of the centre button.
 */
private val DialAccent = Color(0xFF7CE5D0)

/**
 * Because isCurrent also needs a non-null station, a null station never counts as current, even
 * when the player's radioId is null too.
 */
@Composable
private fun DialTransport(
    station: RadioStation?,
    state: MainScreenUiState,
    count: Int,
    navigate: (Boolean) -> Unit,
    toggle: () -> Unit,
    tune: (RadioStation) -> Unit,
    roomy: Boolean = false,
    scale: Float = 1f
) {
    // True when the shown station is the one currently loaded in the player
    val isCurrent = state.playback.radioId == station?.id && station != null
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The result is truncated to an Int, so scale 0.9 gives 50.4, which becomes 50.
        val iconSize = (56 * scale).toInt()
        // With radio stations, previous needs at least two stations (count > 1). Offline, it
        // follows canGoPrevious.
        DialIconButton(
            Icons.Default.SkipPrevious,
            if (state.playback.isOffline) "Arquivo offline anterior" else "Frequência anterior",
            { navigate(false) },
            if (state.playback.isOffline) state.playback.canGoPrevious else count > 1,
            iconSize = iconSize
        )
        // The centre button toggles playback when offline or when the shown station is already
        // loaded; otherwise it tunes the shown station. With roomy and scale 1.25 its size is 84 ×
        // 1.25 = 105dp.
        FilledIconButton(
            onClick = { if (isCurrent || state.playback.isOffline) toggle() else station?.let(tune) },
            modifier = Modifier
                .size(((if (roomy) 84 else 76) * scale).dp)
                .border(4.dp, Color(0xFF485155), CircleShape),
            enabled = station != null || state.playback.isOffline,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = Color(0xFF2C3337), contentColor = DialAccent
            )
        ) {
            // Since && binds tighter than ||, Play shows when the station is neither current nor
            // offline, or when nothing is playing or buffering. Buffering therefore shows Pause.
            Icon(
                if (!isCurrent && !state.playback.isOffline || !state.playback.isPlaying && !state.playback.isBuffering) Icons.Default.PlayArrow else Icons.Default.Pause,
                if (!isCurrent && !state.playback.isOffline || !state.playback.isPlaying && !state.playback.isBuffering) "Ouvir emissora" else "Pausar",
                modifier = Modifier.size((44 * scale).dp)
            )
        }
        // Mirrors the previous button: offline it follows canGoNext, otherwise it needs count > 1.
        DialIconButton(
            Icons.Default.SkipNext,
            if (state.playback.isOffline) "Próximo arquivo offline" else "Próxima frequência",
            { navigate(true) },
            if (state.playback.isOffline) state.playback.canGoNext else count > 1,
            iconSize = iconSize
        )
    }
}
