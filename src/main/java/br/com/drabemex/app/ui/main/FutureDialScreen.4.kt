/*
 * Renders the dial screen from a MainScreenUiState and one band's station list, and reports every
 * user action through the callbacks instead of changing state itself. Expanded layouts at least
 * 640dp wide put the station display beside the scale and memory list, and all other layouts stack
 * them vertically. The heights of the header, band row, display and scale are measured with
 * onSizeChanged into remembered state and read back to cap the memory list, so the cap settles on
 * the recomposition after the first layout. A text scale factor multiplies most sizes, fonts and
 * paddings.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.drabemex.app.R
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.dial.DialBand

/**
 * Colours private to this file: DialAccent marks the streaming status, DialMuted the secondary
 * text and DialRed the header icon.
 */
private val DialAccent = Color(0xFF7CE5D0)
private val DialMuted = Color(0xFFADB6BA)
private val DialRed = Color(0xFFFF4B5B)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FutureDialScreen(
    bandStations: List<RadioStation>,
    state: MainScreenUiState,
    hideHeader: Boolean,
    onBandSelected: (DialBand) -> Unit,
    onSearchInputChange: (String) -> Unit,
    onStationSelected: (RadioStation) -> Unit,
    onRefreshCatalog: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val station = state.dial.selectedStation
    // Keyed on the band list, the selected station and the current stream, so the displayed
    // station is recomputed only when one of those three changes; other state changes reuse the
    // cached result.
    val currentStation = remember(bandStations, station, state.playback.currentStream) {
        dialSelectDisplayStation(bandStations, station, state.playback.currentStream)
    }
    // Multiplies the dp and sp values below; any value above 1 also switches the column to
    // SpaceBetween.
    val textScale = largeTextScale()
    var showRegionPicker by remember { mutableStateOf(false) }

    BoxWithConstraints(
        modifier =
            modifier
                .fillMaxSize()
                .background(DialBg),
    ) {
        // Both conditions must hold: an expanded layout only 600dp wide still stacks. isTall is
        // checked only when not wide, and it raises the spacing from 8dp to 12dp.
        val isWide = state.layoutMode == LayoutMode.Expanded && maxWidth >= 640.dp
        val isTall = !isWide && maxHeight >= 720.dp
        val largeText = textScale > 1f
        // Holds a Dp, not pixels; its .value is used below as a count of dp.
        val heightPx = maxHeight
        // Measured heights are Int pixels and are divided by this factor to turn them back into
        // dp.
        val density = LocalDensity.current.density
        // These heights start at 0, so the first pass caps the memory list near the full height.
        // Layout then writes the real heights, which recomposes with a tighter cap. Example: 800dp
        // high at density 2 with 600+100+300+120px gives 800 - 560 - 48 = 192dp, or 252dp when the
        // header is hidden.
        var displayPx by remember { mutableIntStateOf(0) }
        var searchPx by remember { mutableIntStateOf(0) }
        var scalePx by remember { mutableIntStateOf(0) }
        var headerPx by remember { mutableIntStateOf(0) }
        // Height left for the memory list once the measured blocks above it are subtracted.
        val memoryListHeight =
            (heightPx.value - (displayPx + searchPx + scalePx + if (hideHeader) 0 else headerPx) / density - 48f).dp

        // verticalScroll allows content taller than the screen, and heightIn(min) keeps the column
        // at least viewport-high. Horizontal padding is a fixed 28dp when wide, or 20dp scaled
        // otherwise, so a scale of 1.3 gives 26dp.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = heightPx)
                    .padding(horizontal = if (isWide) 28.dp else 20.dp * textScale),
            verticalArrangement =
                if (largeText) {
                    // SpaceBetween only has leftover space to spread because heightIn(min)
                    // stretches the column to at least the viewport height.
                    Arrangement.SpaceBetween
                } else {
                    Arrangement.spacedBy(if (isTall) 12.dp else 8.dp)
                },
        ) {
            // When the header is hidden, headerPx keeps its last measured value but the
            // memory-list budget ignores it.
            if (!hideHeader) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .onSizeChanged { headerPx = it.height },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Default.Radio,
                        contentDescription = null,
                        tint = DialRed,
                        modifier = Modifier.size(30.dp * textScale),
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "TOP RÁDIOS",
                            fontSize = 18.sp * textScale,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            "FUTURE DIAL",
                            fontSize = 11.sp * textScale,
                            color = DialMuted,
                        )
                    }
                    // The label and its colour both follow playback.isOffline.
                    Text(
                        if (state.playback.isOffline) "OFFLINE" else "STREAMING",
                        fontSize = 12.sp * textScale,
                        fontWeight = FontWeight.Bold,
                        color = if (state.playback.isOffline) Color(0xFFFFC76E) else DialAccent,
                    )
                }
            }

            // This row's height becomes searchPx, which both layouts subtract from the memory-list
            // cap.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .onSizeChanged { searchPx = it.height },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SingleChoiceSegmentedButtonRow {
                    // Adds one segment per DialBand entry in declaration order. itemShape gets the
                    // index and the total so only the outer ends take end shapes.
                    DialBand.entries.forEachIndexed { index, band ->
                        SegmentedButton(
                            selected = state.dial.band == band,
                            onClick = {
                                if (state.dial.band != band) {
                                    // Tapping the band that is already selected sends no callback,
                                    // so reselection never triggers a band change.
                                    onBandSelected(band)
                                }
                            },
                            shape = SegmentedButtonDefaults.itemShape(index, DialBand.entries.size),
                            modifier = Modifier.heightIn(min = 40.dp * textScale),
                        ) {
                            Text(band.name, fontSize = 14.sp * textScale)
                        }
                    }
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the region button the row width the segments leave, and its
                // label is cut to one line with an ellipsis.
                TextButton(
                    onClick = { showRegionPicker = true },
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp * textScale),
                ) {
                    Icon(
                        imageVector = Icons.Default.Map,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp * textScale),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        state.dial.regionLabel,
                        fontSize = 14.sp * textScale,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // Loading also suppresses the empty-band message further down.
            if (state.isLoading) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            if (isWide) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weights of 1.15 against 1 give the display column about 53% of the width
                    // left after the 28dp gap.
                    Column(
                        modifier = Modifier.weight(1.15f),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // In this layout displayPx is not measured, because the display sits
                        // beside the list rather than above it.
                        DialStationDisplay(
                            station = currentStation,
                            state = state,
                            onSearchInputChange = onSearchInputChange,
                            textScale = textScale,
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The Box records the scale's height into scalePx without passing a size
                        // modifier into DialScale.
                        Box(modifier = Modifier.onSizeChanged { scalePx = it.height }) {
                            DialScale(bandStations, currentStation, state.dial.band, onStationSelected, expanded = true, textScale = textScale)
                        }
                        // The wide cap subtracts only the band row and the scale plus 40dp, never
                        // the header. Example: 900dp high at density 2 with 100px and 400px gives
                        // 900 - 250 - 40 = 610dp.
                        DialMemories(
                            visibleStations = state.allStations,
                            currentStation = currentStation,
                            totalCount = bandStations.size,
                            onStationSelected = onStationSelected,
                            textScale = textScale,
                            maxHeight = (heightPx.value - (searchPx + scalePx) / density - 40f).dp,
                        )
                    }
                }
            } else {
                // Display, scale and memories appear in the same order as the heights subtracted
                // in memoryListHeight, and each block's height is measured.
                DialStationDisplay(
                    station = currentStation,
                    state = state,
                    onSearchInputChange = onSearchInputChange,
                    textScale = textScale,
                    modifier = Modifier.onSizeChanged { displayPx = it.height },
                )
                Box(modifier = Modifier.onSizeChanged { scalePx = it.height }) {
                    DialScale(bandStations, currentStation, state.dial.band, onStationSelected, textScale = textScale)
                }
                DialMemories(
                    visibleStations = state.allStations,
                    currentStation = currentStation,
                    totalCount = bandStations.size,
                    onStationSelected = onStationSelected,
                    textScale = textScale,
                    maxHeight = memoryListHeight,
                )
            }

            // The message and refresh button appear only once loading has finished with no
            // stations in the band. The button stays disabled while state.isRefreshing is true, so
            // taps during a refresh send no further onRefreshCatalog calls.
            if (bandStations.isEmpty() && !state.isLoading) {
                Text(
                    text = "Nenhuma emissora ${state.dial.band.name} com frequência e localização no catálogo.",
                    color = DialMuted,
                )
                TextButton(
                    onClick = onRefreshCatalog,
                    enabled = !state.isRefreshing,
                ) {
                    Text(stringResource(R.string.future_dial_refresh))
                }
            }

            // Leaves a fixed gap below the last item, which adds to the column's scrollable
            // height.
            Spacer(Modifier.height(12.dp))
        }
    }

}
