/*
 * Draws the radio dial's display panel: a station logo plus a grid of up to nine memory buttons
 * taken from the start of the UI state's radio list. DialStationDisplay measures its own bounds
 * with BoxWithConstraints and passes them to dialMemoryGrid, which returns the row count, column
 * count, cell height and visible count used to lay out the grid. The current station is found by
 * matching each station id with the playback radio id, and that match switches borders, alpha and
 * text colour to the accent colour.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.dial.DialLogoStyle
import br.com.drabemex.app.dial.dialBand

private val DialAccent = Color(0xFF7CE5D0)
private val DialMuted = Color(0xFFADB6BA)

// Content of a memory button in DialMemories: logo, then number, frequency and band above the station name.
@Composable
private fun RowScope.DialMemoryButtonContent(
    station: RadioStation,
    grid: DialMemoryGrid,
    scale: Float,
    index: Int,
    currentStation: RadioStation?
) {
    // The logo edge is half the cell height, clamped to 30..44 times scale; a 100dp cell at scale
    // 1 gives 50, which is clamped to 44dp.
    DialStationLogo(
        station,
        Modifier.size((grid.cellHeight.value * 0.5f).coerceIn(30 * scale, 44 * scale).dp)
    )
    Spacer(Modifier.width((8 * scale).dp))
    Column(modifier = Modifier.weight(1f)) {
        // The memory number is one-based, so index 0 shows as 1. The line turns to the accent
        // colour only when this station's id matches the current station's id.
        Text(
            text = "${index + 1}   ${frequencyText(station)} ${dialBand(station)?.name}",
            color = if (station.id == currentStation?.id) DialAccent else Color.White,
            fontSize = (13 * scale).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (16 * scale).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Setting both minLines and maxLines to 2 gives every button the same text height whether
        // the name is short or long.
        Text(
            text = station.name,
            color = DialMuted,
            fontSize = (11 * scale).sp,
            lineHeight = (14 * scale).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            minLines = 2
        )
    }
}

@Composable
private fun DialStationDisplay(
    station: RadioStation?,
    state: MainScreenUiState,
    onFavorite: (String) -> Unit,
    scale: Float = 1f,
    modifier: Modifier = Modifier
) {
    // A null station is never current, even when no radio is playing.
    val isCurrent = station != null && state.playback.radioId == station.id
    val showBackgroundLogo = state.dial.logoStyle == DialLogoStyle.BACKGROUND
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .testTag("dial-display")
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xFF182124))
            .border(1.dp, Color(0xFF354549), RoundedCornerShape(6.dp))
    ) {
        // This shadows the parameter and clamps it to 0.8..1, so a caller passing 0.5 gets 0.8,
        // and every size below is scaled by this clamped value.
        val scale = scale.coerceIn(0.8f, 1f)
        // A blank or missing summary allows three narrower columns of 148dp times scale; a summary
        // allows two columns of 184dp times scale. At scale 0.9 the narrower cell needs 133.2dp.
        val memoryGrid = dialMemoryGrid(
            width = maxWidth,
            height = maxHeight,
            density = scale,
            columnCount = if (station?.summary.isNullOrBlank()) 3 else 2,
            requiredCellWidth = if (station?.summary.isNullOrBlank()) {
                148.dp * scale
            } else {
                184.dp * scale
            }
        )

        // The logo is emitted before the grid Column, so the Box draws it underneath the memory
        // buttons.
        if (station != null) {
            // In background style the logo fills the panel at low opacity, 0.20 when it is playing
            // and 0.12 when it is not, so the memory text stays readable over it.
            if (showBackgroundLogo) {
                DialStationLogo(
                    station = station,
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(if (isCurrent) 0.20f else 0.12f)
                )
            } else {
                // The framed tile follows the grid's cell height, clamped to 42..72dp times scale,
                // and its border takes the accent colour only for the playing station.
                Box(
                    modifier = Modifier
                        .padding(12.dp * scale)
                        .size(memoryGrid.cellHeight.coerceIn(42.dp * scale, 72.dp * scale))
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFF101012))
                        .border(1.dp, if (isCurrent) DialAccent else Color(0xFF333339), RoundedCornerShape(6.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    DialStationLogo(
                        station = station,
                        modifier = Modifier
                            .padding(5.dp * scale)
                            .alpha(if (isCurrent) 1f else .84f)
                    )
                }
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp * scale, vertical = 10.dp * scale)
        ) {
            // Only the first nine radios can become memories, however many rows or columns the
            // grid allows.
            val memoryStations = state.radios.take(9)
            repeat(memoryGrid.rows) { row ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(memoryGrid.cellHeight),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    repeat(memoryGrid.columns) { column ->
                        val index = row * memoryGrid.columns + column
                        // A cell shows a button only when its index falls within both the grid's
                        // visible count and the available stations.
                        if (index < memoryGrid.visibleCount && index < memoryStations.size) {
                            val memoryStation = memoryStations[index]
                            val memoryIsCurrent = state.playback.radioId == memoryStation.id
                            DialStationMemory(
                                station = memoryStation,
                                index = index,
                                density = scale,
                                isCurrent = memoryIsCurrent,
                                modifier = Modifier.weight(1f),
                                onClick = { onFavorite(memoryStation.id) }
                            )
                        } else {
                            // An empty cell still takes an equal weighted share of the row, so the
                            // filled cells keep the same width and stay lined up with the rows
                            // above.
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}
