/*
 * Renders the station panel of the radio dial as a Compose extension on BoxWithConstraintsScope,
 * so sizes can follow the available width. A left column shows the tuning label, frequency, band
 * unit, name, location and a playback status. A right column shows the logo and a favourite
 * button. Every size is multiplied by scale, and the station logo appears either as a dimmed
 * full-panel backdrop or as a square tile, never both.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.drabemex.app.data.RadioStation
import coil3.compose.AsyncImage

/**
 * Tint for the tuning label and the frequency digits.
 */
private val DialAccent = Color(0xFF7CE5D0)
private val DialMuted = Color(0xFFADB6BA)
/**
 * Tint for the favourite icon when the station is already a favourite.
 */
private val DialRed = Color(0xFFFF4B5B)

// Content of the dial display: an optional logo backdrop, the frequency, band unit,
// station name, location, status text and the favourite button.
@Composable
private fun BoxWithConstraintsScope.DialStationDisplayContent(showStationArtBackdrop: Boolean, station: RadioStation?, scale: Float, active: Boolean, state: MainScreenUiState, onFavorite: (String) -> Unit) {
    // A null station makes isNullOrBlank true, so no backdrop is drawn without a station even when
    // the flag is set.
    if (showStationArtBackdrop && !station?.logoUrl.isNullOrBlank()) {
        Box(modifier = Modifier.matchParentSize(), contentAlignment = Alignment.CenterEnd) {
            AsyncImage(model = station?.logoUrl, contentDescription = null, modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(0.75f), contentScale = ContentScale.Fit)
            // Covers the logo with a near-opaque horizontal gradient, alpha 0.98 on the left
            // falling to 0.82 on the right, so only a faint image shows behind the text.
            Box(modifier = Modifier
                .matchParentSize()
                .background(Brush.horizontalGradient(listOf(Color(0xFF101C1E).copy(alpha = 0.98f), Color(0xFF101C1E).copy(alpha = 0.82f)))))
        }
    }
    // A quarter of the width, clamped between 48 and 104·scale. At scale 1, a 300dp width gives
    // 75dp and a 500dp width gives 125, clamped to 104dp.
    val logoSize = (this.maxWidth.value * 0.25f).coerceIn(48f, 104f * scale).dp
    Row(modifier = Modifier
        .fillMaxWidth()
        .padding((12 * scale).dp), horizontalArrangement = Arrangement.spacedBy((10 * scale).dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // "NO AR" appears only when this panel's station is active and playback is running;
            // otherwise the label is "SINTONIA".
            Text(text = if (active && state.playback.isPlaying) "NO AR" else "SINTONIA", color = DialAccent, fontSize = (11 * scale).sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // The fixed row height is multiplied by the system font scale, so it grows together
            // with the text it holds.
            Row(modifier = Modifier.height((56 * scale * LocalDensity.current.fontScale).dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Auto-size shrinks the frequency from 44·scale down to 22·scale in 1sp steps. The
                // non-filling weight lets it give up space without pushing the band unit out of
                // the row.
                Text(text = station?.let { frequencyText(it) } ?: "--.-", modifier = Modifier.weight(1f, fill = false), color = DialAccent, autoSize = TextAutoSize.StepBased((22 * scale).sp, (44 * scale).sp, 1.sp), fontSize = (44 * scale).sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, maxLines = 1)
                Text(text = state.dial.band.unit, modifier = Modifier.padding(start = 4.dp, bottom = 8.dp), color = DialMuted, fontSize = (11 * scale).sp, maxLines = 1)
            }
            // minLines = 2 reserves two lines, so the panel keeps the same height for short and
            // long names.
            Text(text = station?.name ?: "Selecione uma faixa", fontSize = (20 * scale).sp, fontWeight = FontWeight.Bold, lineHeight = (25 * scale).sp, overflow = TextOverflow.Ellipsis, maxLines = 2, minLines = 2)
            Text(text = station?.locationLabel ?: "", color = DialMuted, fontSize = (13 * scale).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Spacer(modifier = Modifier.height(4.dp))
            // Precedence is offline, then other media playing while this station is inactive, then
            // reconnecting, buffering, active and idle. An active station that is both
            // reconnecting and buffering shows "Reconectando a rádio".
            val status: String = if (state.playback.isOffline) {
                state.playback.continuityStatus ?: state.playback.subtitle ?: "Reprodução offline"
            } else if (state.playback.hasMedia && !active) {
                "Tocando: " + (state.playback.title ?: "")
            } else if (active && state.playback.isReconnecting) {
                "Reconectando a rádio"
            } else if (active && state.playback.isBuffering) {
                "Conectando à emissora"
            } else if (active) {
                state.playback.nowPlayingText ?: if (state.playback.isPlaying) "Transmissão ao vivo pela internet" else "Pausado"
            } else {
                "Pronta para ouvir"
            }
            // Only offline status gets a distinct colour; every other status uses the muted tint.
            Text(text = status, color = if (state.playback.isOffline) Color(4294952814L) else DialMuted, fontSize = (13 * scale).sp, lineHeight = (18 * scale).sp, overflow = TextOverflow.Ellipsis, maxLines = 2, minLines = 2)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // With the backdrop on, an empty spacer of the same size keeps the column width, so
            // the favourite button stays in place.
            if (showStationArtBackdrop) {
                Spacer(modifier = Modifier.size(logoSize))
            } else {
                DialStationLogo(station = station, modifier = Modifier.size(logoSize))
            }
            DialIconButton(
                imageVector = if (station?.favorite == true) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                contentDescription = "Favoritar emissora",
                onClick = remember(station, onFavorite) {
                    {
                        // A null station or id invokes nothing, and the button is disabled when
                        // there is no station.
                        station?.id?.let(onFavorite)
                        Unit
                    }
                },
                enabled = station != null,
                tint = if (station?.favorite == true) DialRed else DialMuted,
            )
        }
    }
}
