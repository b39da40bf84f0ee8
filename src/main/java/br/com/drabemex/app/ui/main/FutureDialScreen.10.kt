/*
 * Compose building blocks for a radio dial screen: DialActions draws a two-button row that opens
 * the station list or starts and stops a recording, and adds a recording label below it.
 * DialIconButton is a tinted icon button whose icon grows with the button. frequencyText turns a
 * station's frequency into dial text that depends on its band. The action row reads only the
 * recording and playback fields of the UI state and hands clicks back through callbacks, so it
 * holds no state of its own.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.dial.DialBand
import br.com.drabemex.app.dial.dialBand
import java.util.Locale

/**
 * Default tint for DialIconButton; shown at 30% alpha when the button is disabled.
 */
private val DialMuted = Color(0xFFADB6BA)
/**
 * Shared by the record or stop icon and the "Gravando" label so that recording shows in one
 * colour.
 */
private val DialRed = Color(0xFFFF4B5B)

/**
 * scale multiplies the minimum button height, icon size and font size but not the fixed 6dp
 * spacers; for example, scale 1.5 gives 72dp buttons, 30dp icons and 21sp text.
 */
@Composable
private fun DialActions(
    station: RadioStation?,
    state: MainScreenUiState,
    onOpenStationList: () -> Unit,
    onRecord: () -> Unit,
    onStopRecording: () -> Unit,
    scale: Float = 1f,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The station list can open only while a station is passed in.
        TextButton(
            onClick = onOpenStationList,
            modifier = Modifier.weight(1f).heightIn(min = (48 * scale).dp),
            enabled = station != null,
        ) {
            Icon(
                Icons.Filled.List,
                contentDescription = null,
                modifier = Modifier.size((20 * scale).dp),
            )
            Spacer(Modifier.width(6.dp))
            Text("Emissoras", fontSize = (14 * scale).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        // One button toggles between stop and record. It stays enabled during a recording so the
        // user can always stop it, and otherwise it needs a playing radioId before a recording can
        // start.
        TextButton(
            onClick = if (state.recording.isActive) onStopRecording else onRecord,
            modifier = Modifier.weight(1f).heightIn(min = (48 * scale).dp).semantics {
                contentDescription = if (state.recording.isActive) "Parar gravação" else "Gravar agora"
            },
            enabled = state.recording.isActive || state.playback.radioId != null,
        ) {
            Icon(
                if (state.recording.isActive) Icons.Filled.StopCircle else Icons.Filled.FiberManualRecord,
                contentDescription = null,
                modifier = Modifier.size((20 * scale).dp),
                tint = DialRed,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                if (state.recording.isActive) "Parar" else "Gravar",
                fontSize = (14 * scale).sp,
                maxLines = 1,
            )
        }
    }
    // The label sits below the row only while recording; a null radioName leaves just "Gravando:
    // ".
    if (state.recording.isActive) {
        Text(
            "Gravando: ${state.recording.radioName ?: ""}",
            color = DialRed,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun DialIconButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    tint: Color = DialMuted,
    size: Int = 48,
) {
    // A 64dp button gets a 64 × 0.607 ≈ 38.8dp icon, while any size of 48 or less keeps the
    // standard 24dp icon.
    IconButton(onClick = onClick, modifier = Modifier.size(size.dp), enabled = enabled) {
        // Buttons larger than the default grow their icon proportionally
        Icon(
            icon,
            contentDescription = description,
            modifier = Modifier.size(if (size > 48) ((size * 0.607f).dp) else 24.dp),
            tint = if (enabled) tint else tint.copy(alpha = 0.3f),
        )
    }
}

// ── Funções auxiliares ───────────────────────────────────────────────

fun frequencyText(station: RadioStation): String {
    // An AM frequency is truncated to a whole number, so 1020.0 shows as "1020".
    return if (dialBand(station) == DialBand.AM) {
        station.frequency?.toInt().toString()
    } else {
        // Any other band gets one decimal with the Brazilian Portuguese separator, so 98.5 shows
        // as "98,5".
        String.format(Locale.forLanguageTag("pt-BR"), "%.1f", station.frequency)
    }
}
