/*
 * Draws the future dial screen around a caller-supplied UI state and selected station, and sends
 * every tap back to the caller through callbacks. The two dialog flags, showMapDialog and
 * showCandidates, are MutableState objects owned by the caller. The map dialog and the candidates
 * dialog are shown only while their flag is set, and every close path writes false back to it. The
 * bottom bar and the body each get their own subset of the callbacks, and the candidate list is
 * rebuilt from state.allStations and state.dial every time the dialog recomposes.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.dial.DialPoint
import br.com.drabemex.app.dial.dialCandidates
import br.com.drabemex.app.dial.distanceKm
import br.com.drabemex.app.dial.frequencyKey

// Dial colours and the content composable of the future dial screen: the scaffold with its
// top bar, snackbar and body, plus the map and candidate dialogs.
private val DialBackground = Color(0xFF111315)

/**
 * Accent colour for the back button text and for the keep-screen-on icon while that mode is
 * active.
 */
private val DialAccent = Color(0xFF7CE5D0)

/**
 * Secondary colour for the inactive keep-screen-on icon and for the location and distance line
 * under each candidate.
 */
private val DialMuted = Color(0xFFADB6BA)

/**
 * Takes no state of its own: everything it reads comes in as parameters. Note the callback
 * mapping: onStationSelected goes to the bottom bar as onFrequencySelected, while onStationTuned
 * goes to the body as its onStationSelected.
 */
@Composable
private fun FutureDialScreenContent(
    state: MainScreenUiState,
    station: RadioStation?,
    showFutureLabel: Boolean,
    showTitle: Boolean,
    onMapClick: () -> Unit,
    onPointSelected: (DialPoint, String) -> Unit,
    stations: List<RadioStation>,
    onStationSelected: (RadioStation) -> Unit,
    onStationTuned: (RadioStation) -> Unit,
    onScanClick: () -> Unit,
    onRefresh: () -> Unit,
    onCandidateSelected: (RadioStation) -> Unit,
    onDismissCandidates: () -> Unit,
    onBackClick: () -> Unit,
    onKeepScreenOnChange: (Boolean) -> Unit,
    onSettingsClick: () -> Unit,
    onPlayStation: (RadioStation) -> Unit,
    dialOffset: Float,
    tuningEnabled: Boolean,
    snackbarHostState: SnackbarHostState,
    showMapDialog: MutableState<Boolean>,
    showCandidates: MutableState<Boolean>
) {
    // The Scaffold's content padding is applied to the body box, so the body is laid out between
    // the top bar and the bottom bar.
    Scaffold(
        containerColor = DialBackground,
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back button is always first in the row, whether or not the title is shown.
                TextButton(onClick = onBackClick) {
                    Text("« voltar", color = DialAccent, fontWeight = FontWeight.Bold)
                }
                // The title takes all the leftover width and ellipsizes on a single line, so a
                // long label can never push the two icon buttons out of the row.
                if (showTitle) {
                    Text(
                        text = if (showFutureLabel) "TOP RÁDIOS · FUTURE DIAL" else "TOP RÁDIOS",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 8.dp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false
                    )
                } else {
                    // Without a title, this weighted spacer takes the free width, which keeps the
                    // icon buttons at the end of the row.
                    Spacer(modifier = Modifier.weight(1f))
                }
                // The label names the action a tap will take, not the current mode: while the
                // screen is held on, it offers to let the screen turn off.
                val screenLabel =
                    if (state.dial.keepScreenOn) "Permitir apagar tela" else "Manter tela ligada"
                // The tap hands both the callback and the current state to toggleKeepScreenOn, and
                // the tint changes with state.dial.keepScreenOn to show the current mode.
                DialIconButton(
                    vector = Icons.Default.LightMode,
                    label = screenLabel,
                    onClick = { toggleKeepScreenOn(onKeepScreenOnChange, state) },
                    tint = if (state.dial.keepScreenOn) DialAccent else DialMuted
                )
                DialIconButton(
                    vector = Icons.Default.Settings,
                    label = "Configurações",
                    onClick = onSettingsClick
                )
            }
        },
        bottomBar = {
            futureDialBottomBar(
                showFutureLabel = showFutureLabel,
                station = station,
                state = state,
                stations = stations,
                onFrequencySelected = onStationSelected,
                onCandidatesDismiss = onDismissCandidates,
                onCandidateSelected = onCandidateSelected,
                tuningEnabled = tuningEnabled,
                dialOffset = dialOffset,
                showCandidates = showCandidates,
                onMapClick = onMapClick,
                onScanClick = onScanClick
            )
        }
    ) { padding ->
        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The body is composed inside the BoxWithConstraints scope and gets onRefresh,
            // onPlayStation and the map dialog flag, none of which the bottom bar receives.
            futureDialBody(
                showFutureLabel = showFutureLabel,
                dialOffset = dialOffset,
                showTitle = showTitle,
                state = state,
                station = station,
                onStationSelected = onStationTuned,
                stations = stations,
                onCandidateSelected = onCandidateSelected,
                onRefresh = onRefresh,
                showMapDialog = showMapDialog,
                onPlayStation = onPlayStation
            )
        }
    }

    // Confirming forwards the chosen point and label first and then clears the flag; dismissing
    // only clears the flag.
    if (isMapDialogShown(showMapDialog)) {
        DialMapDialog(
            state.dial,
            state.allStations,
            onConfirm = { point, label ->
                onPointSelected(point, label)
                setMapDialogShown(showMapDialog, false)
            },
            onDismiss = { setMapDialogShown(showMapDialog, false) }
        )
    }

    // The dialog needs a station for its frequency key and title. If the flag is set while station
    // is null, nothing is drawn and the flag stays set, so the dialog appears once a station is
    // supplied.
    if (isCandidatesShown(showCandidates) && station != null) {
        // The candidates are recomputed on every recomposition while the dialog is open, from the
        // full station list, the dial settings and the selected station's frequency key.
        val candidates = dialCandidates(state.allStations, state.dial, frequencyKey(station))
        AlertDialog(
            onDismissRequest = { setCandidatesShown(showCandidates, false) },
            confirmButton = {
                TextButton(onClick = { setCandidatesShown(showCandidates, false) }) {
                    // Closing changes nothing on the caller's side except the flag.
                    Text("Fechar")
                }
            },
            title = {
                Text("${frequencyText(station)} ${state.dial.band.name}")
            },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 400.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Picking a candidate reports it first and then closes the dialog. An empty
                    // list leaves only the close button to use.
                    candidates.forEach { candidate ->
                        TextButton(
                            onClick = {
                                onCandidateSelected(candidate)
                                setCandidatesShown(showCandidates, false)
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Column(modifier = Modifier.fillMaxWidth()) {
                                Text(candidate.name, fontWeight = FontWeight.Bold)
                                // The distance from the dial point is truncated by toInt, so a
                                // distance of 12.9 shows as 12 km.
                                Text(
                                    text = candidate.locationLabel + " · " + distanceKm(state.dial.point, candidate).toInt() + " km",
                                    color = DialMuted
                                )
                            }
                        }
                    }
                }
            }
        )
    }
}
