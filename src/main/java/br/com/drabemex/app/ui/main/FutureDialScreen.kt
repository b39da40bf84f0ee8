/*
 * Draws a full-screen dial-style radio player. It builds a station queue from the full station
 * list and the dial settings, picks the selected station, and passes both to AnimatedTopRigidDial
 * inside a dark Material theme and a Scaffold. The recording and fallback-stream flags live here
 * in rememberSaveable state, so they survive configuration changes, and the wrapped callbacks
 * update them next to the caller's callbacks. Layout flags for landscape, compact and tall screens
 * are worked out from the space BoxWithConstraints reports.
 */
package br.com.drabemex.app.ui.main

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.dial.DialBand
import br.com.drabemex.app.dial.DialPoint
import br.com.drabemex.app.dial.dialQueue
import br.com.drabemex.app.dial.selectedDialStation

/**
 * Serves as both the theme background and onPrimary, so content drawn on the accent colour uses
 * the background shade.
 */
private val DialBackground = Color(0xFF111315)

@Composable
fun FutureDialScreen(
    state: MainScreenUiState,
    onNormalMode: () -> Unit,
    onBand: (DialBand) -> Unit,
    onPoint: (DialPoint, String) -> Unit,
    onKeepScreenOn: (Boolean) -> Unit,
    onTune: (RadioStation) -> Unit,
    onTogglePlayPause: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onFavorite: (String) -> Unit,
    onSettings: () -> Unit,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onRefresh: () -> Unit,
    snackbarHostState: SnackbarHostState,
) {
    val stations = state.allStations
    val dial = state.dial
    // Keyed on stations and dial, so the queue is rebuilt only when either of them changes, not on
    // every recomposition.
    val queue = remember(stations, dial) {
        dialQueue(state.allStations, state.dial)
    }
    // Not remembered, so the selected station is looked up again on every recomposition.
    val selectedStation = selectedDialStation(state.allStations, state.dial)
    // Starts false and changes only through the three recording callbacks passed to the dial
    // below.
    var isRecording by rememberSaveable { mutableStateOf(false) }
    var usingFallbackStream by rememberSaveable { mutableStateOf(false) }
    val view = LocalView.current
    // Used as an effect key, so switching the setting disposes the old effect, restoring the flag,
    // before the new one captures it again.
    val keepScreenOn = state.dial.keepScreenOn

    // Applies the dial's keep-screen-on setting and restores the view's previous flag when leaving.
    DisposableEffect(view, keepScreenOn) {
        val previousKeepScreenOn = view.keepScreenOn
        view.keepScreenOn = state.dial.keepScreenOn
        onDispose { view.keepScreenOn = previousKeepScreenOn }
    }
    // System back goes to normal mode instead of closing this screen.
    BackHandler(onBack = onNormalMode)

    // Offline: step through the playback queue. Online: move to the neighbouring dial station, wrapping around.
    val onSwipe: (Boolean) -> Unit = remember(state, onNext, onPrevious, queue, selectedStation, onTune) {
        { next ->
            if (state.playback.isOffline) {
                if (next) onNext() else onPrevious()
            } else if (queue.size > 1) {
                // A selected station that is null or missing from the queue gives -1, which
                // becomes 0, so the first station counts as current.
                val current = queue.indexOfFirst { it.id == selectedStation?.id }.coerceAtLeast(0)
                val index = if (next) current + 1 else current - 1
                // floorMod wraps both ways: with 5 stations, previous from 0 gives floorMod(-1, 5)
                // = 4, and next from 4 gives 5 mod 5 = 0.
                onTune(queue[Math.floorMod(index, queue.size)])
            }
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Landscape needs both a width of at least 640dp and width greater than height, so a
        // 600dp-wide sideways screen still counts as portrait.
        val landscape = maxWidth >= 640.dp && maxWidth > maxHeight
        val baseScale = dialControlScale(maxWidth, maxHeight, state.dial.appearance)
        val tallScreen = !landscape && maxHeight >= 720.dp
        val fontScale = LocalDensity.current.fontScale
        // Height is divided by the control scale and the font scale: 800dp at scale 1.1 and font
        // scale 1.0 gives about 727, under 760, so compact. Landscape is always compact.
        val compact = landscape || maxHeight.value / (baseScale * fontScale) < 760f
        // Logs only when the size, scale, font scale or appearance changes, not on every
        // recomposition.
        LaunchedEffect(maxWidth, maxHeight, baseScale, fontScale, state.dial.appearance) {
            Log.d(
                "FutureDialScreen",
                "layout ${maxWidth} x ${maxHeight}, scale=$baseScale, fontScale=$fontScale, " +
                    "appearance=${state.dial.appearance}",
            )
        }
        MaterialTheme(
            colorScheme = darkColorScheme(
                primary = DialAccent,
                onPrimary = DialBackground,
                background = DialBackground,
                surface = DialPanel,
                onSurface = Color(0xFFF4F6F7),
                surfaceVariant = Color(0xFF303639),
                onSurfaceVariant = DialMuted,
                outline = Color(0xFF495156),
            ),
        ) {
            Scaffold(
                containerColor = MaterialTheme.colorScheme.background,
                snackbarHost = { SnackbarHost(snackbarHostState) },
            ) { padding ->
                AnimatedTopRigidDial(
                    stations = queue,
                    selectedStation = selectedStation,
                    playback = state.playback,
                    isRecording = isRecording,
                    usingFallbackStream = usingFallbackStream,
                    controlScale = baseScale,
                    compact = compact,
                    landscape = landscape,
                    tallScreen = tallScreen,
                    dialSettings = state.dial,
                    isOfflineMode = state.playback.isOffline,
                    onNormalMode = onNormalMode,
                    onBand = onBand,
                    onTune = onTune,
                    onSwipeStation = onSwipe,
                    onTogglePlayPause = onTogglePlayPause,
                    onFavorite = {
                        selectedStation?.let { onFavorite(it.id) }
                    },
                    onSettings = onSettings,
                    onStartRecording = {
                        isRecording = true
                        onStartRecording()
                    },
                    onStopRecording = {
                        isRecording = false
                        onStopRecording()
                    },
                    onToggleRecording = {
                        if (isRecording) onStopRecording() else onStartRecording()
                        isRecording = !isRecording
                    },
                    onFallbackStreamChange = { usingFallbackStream = it },
                    onRefresh = onRefresh,
                    onKeepScreenOn = onKeepScreenOn,
                    onDialPoint = onPoint,
                    modifier = Modifier
                        .padding(padding)
                        .fillMaxSize(),
                )
            }
        }
    }
}

private val DialAccent = Color(0xFF7CE5D0)
private val DialRed = Color(0xFFFF4B5B)
private val DialPanel = Color(0xFF1E2225)
private val DialMuted = Color(0xFFADB6BA)
