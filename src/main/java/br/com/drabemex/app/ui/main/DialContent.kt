/*
 * Builds the dark dial panel at the bottom of the main screen, holding the transport controls and
 * the action buttons for the current station. The panel puts the two side by side when isWide is
 * true and stacks them otherwise. Callbacks and uiState pass straight through to DialTransport and
 * DialActions. The only state written here is the shared savedStationsOpen flag, set by the
 * saved-stations action.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import br.com.drabemex.app.data.RadioStation

/**
 * Panel background; it is applied before navigationBarsPadding, so the inset area under the
 * navigation bar is painted too.
 */
private val DialBg = Color(0xFF111315)

/**
 * Picks one of two layouts from isWide and forwards every callback unchanged.
 */
@Composable
private fun DialContent(
    isWide: Boolean,
    station: RadioStation,
    uiState: MainScreenUiState,
    favorites: List<RadioStation>,
    onPlayPause: () -> Unit,
    onPreviousStation: () -> Unit,
    onNextStation: () -> Unit,
    onUseStationMetadataArtForBackground: Boolean,
    motionSpeed: Float,
    savedStationsOpen: MutableState<Boolean>,
    onOpenSchedule: () -> Unit,
    onOpenGraphicEqualizer: () -> Unit,
) {
    // Modifier order matters: width, then background, then system insets, then content padding,
    // which is 28dp horizontally when wide and 16dp when narrow.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(DialBg)
            .navigationBarsPadding()
            .then(
                if (isWide) Modifier.padding(horizontal = 28.dp, vertical = 4.dp)
                else Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Divider and a 4dp gap separate the panel from the content above it.
        HorizontalDivider(color = Color(0xFF303639))
        Spacer(Modifier.height(4.dp))
        if (isWide) {
            // Weights 1.2 and 1 split the width left after the 16dp gap; with 436dp available,
            // 420dp remain, giving about 229dp to transport and 191dp to actions.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(modifier = Modifier.weight(1.2f)) {
                    DialTransport(
                        station = station,
                        uiState = uiState,
                        favoritesCount = favorites.size,
                        onPlayPause = onPlayPause,
                        onPreviousStation = onPreviousStation,
                        onNextStation = onNextStation,
                        onUseStationMetadataArtForBackground = onUseStationMetadataArtForBackground,
                        motionSpeed = motionSpeed,
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // This lambda only ever sets savedStationsOpen to true; whatever reads that
                    // state shows the saved list and is responsible for resetting it.
                    DialActions(
                        station = station,
                        uiState = uiState,
                        onShowSavedStations = { updateFutureDialState(savedStationsOpen, true) },
                        onOpenSchedule = onOpenSchedule,
                        onOpenGraphicEqualizer = onOpenGraphicEqualizer,
                        motionSpeed = motionSpeed,
                    )
                }
            }
        } else {
            // In the narrow layout transport and actions stack in the column with no extra spacing
            // between them.
            DialTransport(
                station = station,
                uiState = uiState,
                favoritesCount = favorites.size,
                onPlayPause = onPlayPause,
                onPreviousStation = onPreviousStation,
                onNextStation = onNextStation,
                onUseStationMetadataArtForBackground = onUseStationMetadataArtForBackground,
                motionSpeed = motionSpeed,
            )
            // Uses the same saved-stations lambda as the wide layout, so both layouts write the
            // same shared state.
            DialActions(
                station = station,
                uiState = uiState,
                onShowSavedStations = { updateFutureDialState(savedStationsOpen, true) },
                onOpenSchedule = onOpenSchedule,
                onOpenGraphicEqualizer = onOpenGraphicEqualizer,
                motionSpeed = motionSpeed,
            )
        }
    }
}
