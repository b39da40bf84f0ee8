/*
 * Draws a full-screen dial-style radio player. It builds a station queue from the full station
 * list and the dial settings, picks the selected station, and passes both to AnimatedTopRigidDial
 * inside a dark Material theme and a Scaffold. The recording and fallback-stream flags live here
 * in rememberSaveable state, so they survive configuration changes, and the wrapped callbacks
 * update them next to the caller's callbacks. Layout flags for landscape, compact and tall screens
 * are worked out from the space BoxWithConstraints reports.
 *
 * The dial's parts follow, each with the note it came with: AnimatedTopRigidDial lays out the top
 * bar, the band and region row, the station display, the scale, the memories, the transport and
 * the actions, and opens the region map (DialMapDialog) and the shared-frequency candidates.
 */
package br.com.drabemex.app.ui.main

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowLeft
import androidx.compose.material.icons.filled.ArrowRight
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.drabemex.app.R
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.dial.DialBand
import br.com.drabemex.app.dial.DialLogoStyle
import br.com.drabemex.app.dial.DialPoint
import br.com.drabemex.app.dial.DialSettings
import br.com.drabemex.app.dial.dialBand
import br.com.drabemex.app.dial.dialCandidates
import br.com.drabemex.app.dial.dialQueue
import br.com.drabemex.app.dial.distanceKm
import br.com.drabemex.app.dial.frequencyKey
import br.com.drabemex.app.dial.selectedDialStation
import br.com.drabemex.app.playback.PlaybackState
import coil3.compose.AsyncImage
import java.util.Locale
import kotlin.math.abs
import kotlin.ranges.coerceIn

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
        val baseScale = dialControlScale(maxWidth.value, maxHeight.value, state.dial.appearance)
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
                    state = state,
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

/*
 * Draws the future dial screen around a caller-supplied UI state and selected station, and sends
 * every tap back to the caller through callbacks. The two dialog flags, showMapDialog and
 * showCandidates, are remembered here. The map dialog and the candidates dialog are shown only
 * while their flag is set, and every close path writes false back to it. The top bar, the body and
 * the bottom panel each get their own subset of the callbacks, and the candidate list is rebuilt
 * from state.allStations and state.dial every time the dialog recomposes.
 *
 * The body renders the dial from the UI state and one band's station list, and reports every user
 * action through the callbacks instead of changing state itself. Landscape layouts put the station
 * display beside the scale and memory list, and all other layouts stack them vertically. The
 * heights of the header, band row, display and scale are measured with onSizeChanged into
 * remembered state and read back to cap the memory list, so the cap settles on the recomposition
 * after the first layout. The control scale multiplies most sizes, fonts and paddings.
 */
@Composable
private fun AnimatedTopRigidDial(
    state: MainScreenUiState,
    stations: List<RadioStation>,
    selectedStation: RadioStation?,
    playback: PlaybackState,
    isRecording: Boolean,
    usingFallbackStream: Boolean,
    controlScale: Float,
    compact: Boolean,
    landscape: Boolean,
    tallScreen: Boolean,
    dialSettings: DialSettings,
    isOfflineMode: Boolean,
    onNormalMode: () -> Unit,
    onBand: (DialBand) -> Unit,
    onTune: (RadioStation) -> Unit,
    onSwipeStation: (Boolean) -> Unit,
    onTogglePlayPause: () -> Unit,
    onFavorite: () -> Unit,
    onSettings: () -> Unit,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onToggleRecording: () -> Unit,
    onFallbackStreamChange: (Boolean) -> Unit,
    onRefresh: () -> Unit,
    onKeepScreenOn: (Boolean) -> Unit,
    onDialPoint: (DialPoint, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Multiplies the dp and sp values below; any value above 1 also switches the column to
    // SpaceBetween.
    val textScale = controlScale
    var showMapDialog by remember { mutableStateOf(false) }
    var showCandidates by remember { mutableStateOf(false) }

    Column(modifier = modifier.background(DialBackground)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back button is always first in the row.
            TextButton(onClick = onNormalMode) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = DialAccent,
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text("Modo normal", color = DialAccent, fontWeight = FontWeight.Bold)
            }
            // This weighted spacer takes the free width, which keeps the icon buttons at the end of
            // the row.
            Spacer(modifier = Modifier.weight(1f))
            // The label names the action a tap will take, not the current mode: while the
            // screen is held on, it offers to let the screen turn off.
            val screenLabel =
                if (dialSettings.keepScreenOn) "Permitir apagar tela" else "Manter tela ligada"
            // The tap hands both the callback and the current state to toggleKeepScreenOn, and
            // the tint changes with state.dial.keepScreenOn to show the current mode.
            DialIconButton(
                icon = Icons.Default.LightMode,
                description = screenLabel,
                onClick = { toggleKeepScreenOn(onKeepScreenOn, state) },
                tint = if (dialSettings.keepScreenOn) DialAccent else DialMuted
            )
            DialIconButton(
                icon = Icons.Default.Settings,
                description = "Configurações",
                onClick = onSettings
            )
        }

        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            // Holds a Dp, not pixels; its .value is used below as a count of dp.
            val bodyHeight = maxHeight
            val largeText = textScale > 1f
            // Measured heights are Int pixels and are divided by this factor to turn them back into
            // dp.
            val density = LocalDensity.current.density
            // These heights start at 0, so the first pass caps the memory list near the full height.
            // Layout then writes the real heights, which recomposes with a tighter cap. Example: 800dp
            // high at density 2 with 600+100+300+120px gives 800 - 560 - 48 = 192dp.
            var displayPx by remember { mutableIntStateOf(0) }
            var bandRowPx by remember { mutableIntStateOf(0) }
            var scalePx by remember { mutableIntStateOf(0) }
            var headerPx by remember { mutableIntStateOf(0) }
            // Height left for the memory list once the measured blocks above it are subtracted.
            val memoryListHeight =
                (bodyHeight.value - (displayPx + bandRowPx + scalePx + headerPx) / density - 48f).dp

            // verticalScroll allows content taller than the screen, and heightIn(min) keeps the column
            // at least viewport-high. Horizontal padding is a fixed 28dp in landscape, or 20dp scaled
            // otherwise, so a scale of 1.3 gives 26dp.
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .heightIn(min = bodyHeight)
                        .padding(horizontal = if (landscape) 28.dp else 20.dp * textScale),
                verticalArrangement =
                    if (largeText) {
                        // SpaceBetween only has leftover space to spread because heightIn(min)
                        // stretches the column to at least the viewport height.
                        Arrangement.SpaceBetween
                    } else {
                        // tallScreen raises the spacing from 8dp to 12dp.
                        Arrangement.spacedBy(if (tallScreen) 12.dp else 8.dp)
                    },
            ) {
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
                    // The label and its colour both follow the offline mode.
                    Text(
                        if (isOfflineMode) "OFFLINE" else "STREAMING",
                        fontSize = 12.sp * textScale,
                        fontWeight = FontWeight.Bold,
                        color = if (isOfflineMode) Color(0xFFFFC76E) else DialAccent,
                    )
                }

                // This row's height becomes bandRowPx, which both layouts subtract from the memory-list
                // cap.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .onSizeChanged { bandRowPx = it.height },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SingleChoiceSegmentedButtonRow {
                        // Adds one segment per DialBand entry in declaration order. itemShape gets the
                        // index and the total so only the outer ends take end shapes.
                        DialBand.entries.forEachIndexed { index, band ->
                            SegmentedButton(
                                selected = dialSettings.band == band,
                                onClick = {
                                    if (dialSettings.band != band) {
                                        // Tapping the band that is already selected sends no callback,
                                        // so reselection never triggers a band change.
                                        onBand(band)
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
                        onClick = { showMapDialog = true },
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp * textScale),
                    ) {
                        Icon(
                            imageVector = Icons.Default.Map,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp * textScale),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            dialSettings.regionLabel,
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

                if (landscape) {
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
                                station = selectedStation,
                                state = state,
                                onFavorite = { onFavorite() },
                                scale = textScale,
                            )
                        }
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The Box records the scale's height into scalePx without passing a size
                            // modifier into DialScale.
                            Box(modifier = Modifier.onSizeChanged { scalePx = it.height }) {
                                DialScale(stations, selectedStation, dialSettings.band, onTune, compact = compact, scale = textScale)
                            }
                            // The landscape cap subtracts only the band row and the scale plus 40dp,
                            // never the header. Example: 900dp high at density 2 with 100px and 400px
                            // gives 900 - 250 - 40 = 610dp.
                            DialMemories(
                                stations = state.allStations,
                                station = selectedStation,
                                count = stations.size,
                                onTune = onTune,
                                scale = textScale,
                                availableHeight = bodyHeight.value - (bandRowPx + scalePx) / density - 40f,
                            )
                        }
                    }
                } else {
                    // Display, scale and memories appear in the same order as the heights subtracted
                    // in memoryListHeight, and each block's height is measured.
                    DialStationDisplay(
                        station = selectedStation,
                        state = state,
                        onFavorite = { onFavorite() },
                        scale = textScale,
                        modifier = Modifier.onSizeChanged { displayPx = it.height },
                    )
                    Box(modifier = Modifier.onSizeChanged { scalePx = it.height }) {
                        DialScale(stations, selectedStation, dialSettings.band, onTune, compact = compact, scale = textScale)
                    }
                    DialMemories(
                        stations = state.allStations,
                        station = selectedStation,
                        count = stations.size,
                        onTune = onTune,
                        scale = textScale,
                        availableHeight = memoryListHeight.value,
                    )
                }

                // The message and refresh button appear only once loading has finished with no
                // stations in the band. The button stays disabled while state.isRefreshing is true, so
                // taps during a refresh send no further onRefresh calls.
                if (stations.isEmpty() && !state.isLoading) {
                    Text(
                        text = "Nenhuma emissora ${dialSettings.band.name} com frequência e localização no catálogo.",
                        color = DialMuted,
                    )
                    TextButton(
                        onClick = onRefresh,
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

        // Transport and actions stay below the scrolling body, so they are always in reach.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
        ) {
            HorizontalDivider(color = Color(0xFF303639))
            DialTransport(
                station = selectedStation,
                state = state,
                count = stations.size,
                navigate = onSwipeStation,
                toggle = onTogglePlayPause,
                tune = onTune,
                roomy = tallScreen,
                scale = textScale,
            )
            DialActions(
                station = selectedStation,
                state = state,
                onOpenStationList = { showCandidates = true },
                onRecord = onStartRecording,
                onStopRecording = onStopRecording,
                scale = textScale,
            )
        }
    }

    // Confirming forwards the chosen point and label first and then clears the flag; dismissing
    // only clears the flag.
    if (showMapDialog) {
        DialMapDialog(
            dialSettings,
            state.allStations,
            onConfirm = { point, label ->
                onDialPoint(point, label)
                showMapDialog = false
            },
            onDismiss = { showMapDialog = false }
        )
    }

    // The dialog needs a station for its frequency key and title. If the flag is set while the
    // station is null, nothing is drawn and the flag stays set, so the dialog appears once a station
    // is supplied.
    if (showCandidates && selectedStation != null) {
        // The candidates are recomputed on every recomposition while the dialog is open, from the
        // full station list, the dial settings and the selected station's frequency key.
        val candidates = dialCandidates(state.allStations, dialSettings, frequencyKey(selectedStation))
        AlertDialog(
            onDismissRequest = { showCandidates = false },
            confirmButton = {
                TextButton(onClick = { showCandidates = false }) {
                    // Closing changes nothing on the caller's side except the flag.
                    Text("Fechar")
                }
            },
            title = {
                Text("${frequencyText(selectedStation)} ${dialSettings.band.name}")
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
                                onTune(candidate)
                                showCandidates = false
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Column(modifier = Modifier.fillMaxWidth()) {
                                Text(candidate.name, fontWeight = FontWeight.Bold)
                                // The distance from the dial point is truncated by toInt, so a
                                // distance of 12.9 shows as 12 km.
                                Text(
                                    text = candidate.locationLabel + " · " + distanceKm(dialSettings.point, candidate).toInt() + " km",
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

/**
 * Derives the new value from the current uiState rather than keeping its own copy, so the callback
 * always gets the opposite of dial.keepScreenOn; for example, true is sent as false.
 */
private fun toggleKeepScreenOn(onUpdateKeepScreenOn: (Boolean) -> Unit, uiState: MainScreenUiState) {
    val nextKeepScreenOn = !uiState.dial.keepScreenOn
    onUpdateKeepScreenOn(nextKeepScreenOn)
}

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
        Modifier.size((grid.cellHeight * 0.5f).coerceIn(30 * scale, 44 * scale).dp)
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

/*
 * Draws the radio dial's display panel: a rounded, bordered frame whose content is
 * DialStationDisplayContent. The station counts as current when its id matches the playback radio
 * id, and the dial's logo style decides whether the logo is drawn as a backdrop.
 */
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
        DialStationDisplayContent(
            showStationArtBackdrop = showBackgroundLogo,
            station = station,
            scale = scale,
            active = isCurrent,
            state = state,
            onFavorite = onFavorite
        )
    }
}

/*
 * Renders the station panel of the radio dial as a Compose extension on BoxWithConstraintsScope,
 * so sizes can follow the available width. A left column shows the tuning label, frequency, band
 * unit, name, location and a playback status. A right column shows the logo and a favourite
 * button. Every size is multiplied by scale, and the station logo appears either as a dimmed
 * full-panel backdrop or as a square tile, never both.
 */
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
            Text(text = status, color = if (state.playback.isOffline) Color(0xFFFFC76E) else DialMuted, fontSize = (13 * scale).sp, lineHeight = (18 * scale).sp, overflow = TextOverflow.Ellipsis, maxLines = 2, minLines = 2)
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
                icon = if (station?.favorite == true) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                description = "Favoritar emissora",
                onClick = remember(station, onFavorite) {
                    {
                        // A null station or id invokes nothing, and the button is disabled when
                        // there is no station.
                        station?.id?.let(onFavorite)
                    }
                },
                enabled = station != null,
                tint = if (station?.favorite == true) DialRed else DialMuted,
            )
        }
    }
}

/*
 * Renders a station's logo in a rounded, dark-filled box, with a tinted radio icon as a
 * placeholder. One remembered flag, keyed to the logo URL, records whether the image request
 * succeeded. The image loader's callbacks set that flag, and the icon is dropped once it is true.
 */
// Station logo view: shows a radio icon until the logo image has loaded.
@Composable
private fun DialStationLogo(
    station: RadioStation?,
    modifier: Modifier
) {
    val url = station?.logoUrl
    // Keying on the URL resets the flag to false when the station changes, so the icon returns
    // until the new logo loads.
    var loaded by remember(url) { mutableStateOf(false) }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0xFF293A3C)),
        contentAlignment = Alignment.Center
    ) {
        // Box draws children in order, so the icon sits beneath the image that is laid over it.
        if (!loaded) {
            Icon(
                Icons.Filled.Radio,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(0.55f),
                tint = DialAccent
            )
        }
        // The error callback keeps the flag false, so a failed load leaves the icon showing.
        AsyncImage(
            model = url,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            onSuccess = { loaded = true },
            onError = { loaded = false },
            modifier = Modifier.fillMaxSize()
        )
    }
}

/*
 * Draws a radio dial for one band. A Canvas ruler shows a tick for each station and a white
 * pointer, and a transparent Slider on top handles dragging and accessibility. A row of frequency
 * labels sits below. The pointer frequency lives in one float state: the slider writes it while
 * dragging, and on release it snaps to the nearest visible station and calls onTune. For FM, a
 * saveable flag switches between the main and low ranges, which changes the bounds, stations,
 * ticks and labels. A change of selection or band resets both the flag and the pointer.
 */
@Composable
private fun DialScale(
    stations: List<RadioStation>,
    selected: RadioStation?,
    band: DialBand,
    onTune: (RadioStation) -> Unit,
    compact: Boolean = false,
    scale: Float = 1f
) {
    // A faixa FM baixa (76–88) é aberta quando a estação selecionada está
    // abaixo de 88 MHz.
    var lowRange by rememberSaveable(band) {
        // A null selection counts as 88.0, so it opens the main range. For example, a selected FM
        // station at 80.5 starts in the low range. The band key resets the flag when the band
        // changes.
        mutableStateOf(band == DialBand.FM && (selected?.frequency ?: 88.0) < 88.0)
    }
    // FM main range is 88 to band.maximum and FM low range is band.minimum to 88. Other bands use
    // their own bounds.
    val minimumFrequency = if (band == DialBand.FM && !lowRange) 88f else band.minimum.toFloat()
    val maximumFrequency = if (band == DialBand.FM && lowRange) {
        88f
    } else {
        band.maximum.toFloat()
    }
    // Frequência atual do ponteiro; começa na estação selecionada ou no
    // início da banda.
    val activeFrequencyState = remember {
        // Not keyed, so the LaunchedEffect below keeps it in step with the selection.
        mutableFloatStateOf((selected?.frequency ?: band.minimum).toFloat())
    }
    val activeFrequency by activeFrequencyState
    // Runs on first composition and whenever the selection or band changes. It overwrites any
    // dragged position. With no selection, FM goes to 88 and other bands go to their minimum.
    LaunchedEffect(selected?.id, selected?.frequency, band) {
        lowRange = band == DialBand.FM && (selected?.frequency ?: 88.0) < 88.0
        activeFrequencyState.floatValue = (
            selected?.frequency
                ?: if (band == DialBand.FM) 88.0 else band.minimum.toDouble()
            ).toFloat()
    }

    // Only stations inside the current range get ticks and can be tuned. A station at exactly 88
    // belongs to both FM ranges. Every station must have a non-null frequency, or the !! throws.
    val scaleEntries = remember(stations, minimumFrequency, maximumFrequency) {
        stations.filter {
            it.frequency!! >= minimumFrequency && it.frequency <= maximumFrequency
        }
    }
    // The state can lie outside the range after a range switch, so the pointer is clamped for
    // display. For example, 100 shown in the low range sits at 88.
    val sliderValue = activeFrequency.coerceIn(minimumFrequency, maximumFrequency)
    val labels = if (band == DialBand.FM) {
        // FM labels step by 2 MHz: 7 in the low range and 11 in the main range.
        if (lowRange) (76..88 step 2).toList() else (88..108 step 2).toList()
    } else {
        (0..4).map { index ->
            (band.minimum + (band.maximum - band.minimum) * index / 4).toInt()
        }
    }
    // Larger system text widens the estimated label width, so labels are thinned sooner.
    val fontScale = LocalDensity.current.fontScale

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Stacks the ruler, the invisible slider and the FM range arrow in one centred area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(((if (compact) 36 else 42) * scale).dp),
            contentAlignment = Alignment.Center
        ) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = if (band == DialBand.FM) 18.dp else 10.dp)
                    .height((30 * scale).dp)
            ) {
                // Régua: linha de base, uma marca por estação da faixa atual e
                // o ponteiro na posição do slider.
                val y = size.height / 2

                // Maps a frequency linearly onto the canvas width. For example, with width 300 and
                // range 88 to 108, 98 maps to x = 150.
                fun x(frequency: Double) =
                    ((frequency - minimumFrequency) / (maximumFrequency - minimumFrequency) *
                        size.width).toFloat()

                drawLine(DialMuted, Offset(0f, y), Offset(size.width, y), strokeWidth = 2f)
                // Ticks are shorter in the FM low range.
                val markHeight = if (band == DialBand.FM && lowRange) 6f else 8f
                scaleEntries.forEach { station ->
                    val stationX = x(station.frequency!!)
                    drawLine(
                        DialMuted,
                        Offset(stationX, y - markHeight),
                        Offset(stationX, y + markHeight),
                        strokeWidth = 2f
                    )
                }
                // Uses the clamped slider value, so the pointer follows the drag live.
                val pointerX = x(sliderValue.toDouble())
                drawLine(
                    Color.White,
                    Offset(pointerX, 0f),
                    Offset(pointerX, size.height),
                    strokeWidth = 3f,
                    cap = StrokeCap.Round
                )
            }

            // Dragging only moves the pointer. Tuning happens when the drag ends.
            Slider(
                value = sliderValue,
                onValueChange = { activeFrequencyState.floatValue = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = if (band == DialBand.FM) 8.dp else 0.dp)
                    .semantics {
                        contentDescription = "Frequência ${band.name}"
                    },
                enabled = scaleEntries.isNotEmpty(),
                valueRange = minimumFrequency..maximumFrequency,
                onValueChangeFinished = {
                    // Ao soltar o ponteiro, sintoniza a estação mais próxima.
                    val target = activeFrequencyState.floatValue.coerceIn(minimumFrequency, maximumFrequency)
                    scaleEntries.minByOrNull {
                        // Picks the station closest to the released value, and ties go to the
                        // earlier station in the list. For example, a target of 95.0 with stations
                        // at 94.7 and 95.5 picks 94.7.
                        abs(it.frequency!! - target)
                    }?.let { nearest ->
                        activeFrequencyState.floatValue = nearest.frequency!!.toFloat()
                        // The pointer snaps to the station before the caller is told. With no
                        // stations in range nothing is tuned, and the slider is disabled anyway.
                        onTune(nearest)
                    }
                },
                // O ponteiro é desenhado pelo Canvas; o slider fica
                // transparente e só trata o arrasto e a acessibilidade.
                colors = SliderDefaults.colors(
                    thumbColor = Color.Transparent,
                    activeTrackColor = Color.Transparent,
                    inactiveTrackColor = Color.Transparent,
                    disabledThumbColor = Color.Transparent,
                    disabledActiveTrackColor = Color.Transparent,
                    disabledInactiveTrackColor = Color.Transparent
                )
            )
            // Só a porção FM tem seleção entre a faixa principal (88–108)
            // e a baixa (76–88).
            if (band == DialBand.FM) {
                // Keeps the button at its 20 dp size instead of padding it to the Material minimum
                // touch target.
                CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                    // Toggles the FM range and clamps the pointer to the new range's edge. For
                    // example, 100 becomes 88 when entering the low range, and 80 becomes 88 when
                    // returning to the main range. The button sits bottom-start in the main range
                    // and bottom-end in the low range.
                    IconButton(
                        onClick = {
                            lowRange = !lowRange
                            activeFrequencyState.floatValue =
                                if (lowRange) sliderValue.coerceAtMost(88f) else sliderValue.coerceAtLeast(88f)
                        },
                        modifier = Modifier
                            .align(if (lowRange) Alignment.BottomEnd else Alignment.BottomStart)
                            .size(20.dp)
                            .semantics { contentDescription = if (lowRange) "Ir para a faixa FM padrão" else "Ir para a faixa FM baixa" }
                    ) {
                        Icon(
                            if (lowRange) Icons.Default.ArrowRight else Icons.Default.ArrowLeft,
                            null,
                            Modifier.size(18.dp),
                            tint = DialMuted
                        )
                    }
                }
            }
        }

        // Supplies maxWidth for deciding whether to thin the labels.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp)
        ) {
            // Com pouca largura, mostra só um rótulo a cada dois.
            val displayedLabels =
                if (labels.size > 8 && maxWidth < (labels.size * 22 * fontScale * scale).dp) {
                    // Applies only to more than 8 labels, so only the 11 main FM labels. They need
                    // 11 × 22 = 242 dp at unit scales. Below that, 88, 92, … 108 are kept.
                    labels.filterIndexed { index, _ -> index % 2 == 0 }
                } else {
                    labels
                }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                displayedLabels.forEach {
                    // SpaceBetween pins the first and last labels to the edges. The font is 9 sp
                    // when more than 8 labels are shown, else 11 sp.
                    Text(
                        text = it.toString(),
                        color = DialMuted,
                        fontSize = ((if (displayedLabels.size > 8) 9 else 11) * scale).sp,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/*
 * Draws a radio dial for a band with evenly spaced ticks, one marker per station and a red pointer
 * at the displayed frequency. Markers and the pointer are placed linearly between rangeStart and
 * rangeEnd. The shared extendedFMScale state sets the tick density for FM, and the toggle button
 * flips it and resets the displayed frequency. snapToStation clamps the displayed frequency into
 * the band and passes the nearest station to the caller.
 */
private fun DrawScope.drawDialScale(
    band: DialBand,
    stations: List<RadioStation>,
    displayFrequency: Float,
    rangeStart: Float,
    rangeEnd: Float,
    extendedFMScale: MutableState<Boolean>
) {
    // Extended FM uses 60 intervals with a major tick every 10th, normal FM uses 40 with one every
    // 4th, and other bands use 40 with one every 10th. The loop is inclusive, so numTicks+1 lines
    // are drawn and both edges get a tick.
    val numTicks = if (band == DialBand.FM && extendedFMScale.value) 60 else 40
    val majorTickInterval = if (band == DialBand.FM && !extendedFMScale.value) 4 else 10

    // Draw scale ticks
    for (i in 0..numTicks) {
        // For example, i=20 with numTicks=40 and a width of 400 gives x=200. Major ticks rise to
        // 20% of the height and minor ones to 60%.
        val x = i * size.width / numTicks
        val isMajor = i % majorTickInterval == 0

        drawLine(
            color = if (isMajor) DialMuted else Color(0xFF424B50),
            start = Offset(x, size.height),
            end = Offset(x, size.height * if (isMajor) 0.2f else 0.6f),
            strokeWidth = 2f
        )
    }

    // Draw station indicators (mini markers)
    stations.forEach { station ->
        val freq = station.frequency!!
        // A station at 98 in a range of 88 to 108 lands at 0.5 of the width. A null frequency
        // makes the !! throw.
        val x = ((freq - rangeStart) / (rangeEnd - rangeStart)).toFloat() * size.width
        drawLine(
            color = DialAccent.copy(alpha = 0.7f),
            start = Offset(x, size.height),
            end = Offset(x, size.height * 0.4f),
            strokeWidth = 3f
        )
    }

    // Draw the red pointer
    val currentX = ((displayFrequency - rangeStart) / (rangeEnd - rangeStart)) * size.width
    // The pointer is 4dp wide, centred on currentX and as tall as the canvas.
    drawRoundRect(
        color = DialRed,
        topLeft = Offset(currentX - 2.dp.toPx(), 0f),
        size = Size(4.dp.toPx(), size.height),
        cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
    )
}

// Selects the station whose frequency is closest to the current dial position.
private fun snapToStation(
    startMhz: Float,
    endMhz: Float,
    stations: List<RadioStation>,
    onSelect: (RadioStation) -> Unit,
    displayFrequency: MutableFloatState
) {
    // Clamping maps a dial dragged past the band to its edge, so 110 in a band of 88 to 108
    // becomes 108. With an empty list minByOrNull returns null and onSelect is not called. On a
    // tie the first station in list order wins.
    val current = displayFrequency.floatValue.coerceIn(startMhz, endMhz)
    val nearest = stations.minByOrNull { abs(it.frequency!! - current) }
    nearest?.let { onSelect(it) }
}

/**
 * DialScaleToggle passes the current FM frequency as baseFrequency, so the pointer returns there
 * after each switch.
 */
private fun toggleExtendedFMScale(
    baseFrequency: Float,
    extendedFMScale: MutableState<Boolean>,
    displayFrequency: MutableFloatState
) {
    extendedFMScale.value = !extendedFMScale.value
    displayFrequency.floatValue = baseFrequency
}

@Composable
private fun BoxScope.DialScaleToggle(
    currentFMFrequency: Float,
    extendedFMScale: MutableState<Boolean>,
    displayFrequency: MutableFloatState
) {
    // The button sits at the right edge in extended mode and at the left otherwise, 20dp wide and
    // full height. Its arrow and content description flip with the mode.
    IconButton(
        onClick = {
            toggleExtendedFMScale(currentFMFrequency, extendedFMScale, displayFrequency)
        },
        modifier = Modifier
            .align(if (extendedFMScale.value) Alignment.CenterEnd else Alignment.CenterStart)
            .width(20.dp)
            .fillMaxHeight()
    ) {
        Icon(
            imageVector = if (extendedFMScale.value) Icons.Default.ArrowRight else Icons.Default.ArrowLeft,
            contentDescription = if (extendedFMScale.value) "Mostrar FM convencional" else "Mostrar FM estendida",
            tint = DialMuted,
            modifier = Modifier.size(12.dp)
        )
    }
}

/*
 * Assigns a float into a Compose MutableFloatState through one private helper.
 */
// State setter used by the dial scale to write a float value into its state.

private fun setScaleValue(
    state: MutableFloatState,
    value: Float,
) {
    // Writing floatValue stores the primitive without boxing and triggers recomposition of
    // readers.
    state.floatValue = value
}

/*
 * Draws the dial's transport row: a previous button, a large round play/pause button and a next
 * button, all read from the given MainScreenUiState. The playback flag isOffline switches the row
 * between radio stations and offline files, which changes the labels, the enable rules and what
 * the centre button does. Callers pass navigate(false) for previous, navigate(true) for next, plus
 * toggle and tune callbacks.
 */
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
        val buttonSize = (56 * scale).toInt()
        // With radio stations, previous needs at least two stations (count > 1). Offline, it
        // follows canGoPrevious.
        DialIconButton(
            Icons.Default.SkipPrevious,
            if (state.playback.isOffline) "Arquivo offline anterior" else "Frequência anterior",
            { navigate(false) },
            if (state.playback.isOffline) state.playback.canGoPrevious else count > 1,
            size = buttonSize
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
            size = buttonSize
        )
    }
}

/*
 * Compose building blocks for a radio dial screen: DialActions draws a two-button row that opens
 * the station list or starts and stops a recording, and adds a recording label below it.
 * DialIconButton is a tinted icon button whose icon grows with the button. frequencyText turns a
 * station's frequency into dial text that depends on its band. The action row reads only the
 * recording and playback fields of the UI state and hands clicks back through callbacks, so it
 * holds no state of its own.
 */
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

/*
 * Renders the dial's memory section: favorite stations that map to a dial band, shown page by page
 * in a grid of tappable cells. The grid's columns, rows, capacity and cell height come from
 * dialMemoryGrid, which is given the measured width, the height budget, the scale and the system
 * font scale. A saved page index is clamped to the current page count before use. That clamped
 * value drives both the pager controls and the slice of stations drawn. Tapping a cell only
 * reports the station through onTune, and which station counts as current comes from the caller
 * through station.
 */
// Favorite stations that sit on the dial, laid out as a paged grid with
// previous and next controls.
@Composable
private fun DialMemories(
    stations: List<RadioStation>,
    station: RadioStation?,
    count: Int,
    onTune: (RadioStation) -> Unit,
    scale: Float = 1f,
    availableHeight: Float = 180f
) {

    // Keeps only favorites for which dialBand() returns a band, in the order of stations. Paging
    // and the test tags use indices into this filtered list.
    val memories = stations
        .filter { it.favorite && dialBand(it) != null }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalDivider(color = Color(0xFF303639))

        // With no memories the grid is skipped entirely. This also keeps pageCount from reaching
        // zero below.
        if (memories.isEmpty()) {
            Text(
                text = "MEMÓRIAS · Nenhuma favorita no dial",
                color = DialMuted,
                fontSize = 13.sp
            )
            return@Column
        }

        // BoxWithConstraints supplies maxWidth, so the grid adapts to the width this section
        // actually receives.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The font scale is passed to the grid so that sizing can follow the user's text size
            // as well as scale.
            val fontScale = LocalDensity.current.fontScale
            val grid = dialMemoryGrid(
                maxWidth.value,
                availableHeight,
                scale,
                fontScale
            )
            // rememberSaveable keeps the page across recreation, so it can outlive a change in the
            // number of memories. It is therefore never used unclamped.
            var page by rememberSaveable { mutableIntStateOf(0) }
            // Ceiling division: 7 memories with capacity 4 give (7 + 3) / 4 = 2 pages.
            val pageCount = (memories.size + grid.capacity - 1) / grid.capacity
            // If the saved page is 3 but only 2 pages remain, this yields 1, the last page.
            val safePage = page.coerceIn(0, pageCount - 1)

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.End
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "MEMÓRIAS",
                            color = DialMuted,
                            fontSize = (12f * scale).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // count is displayed as given and does not depend on how many memories
                        // passed the filter.
                        Text(
                            "$count frequências",
                            color = DialMuted,
                            fontSize = (10f * scale).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    // Steps from safePage rather than page, so a stale out-of-range page is
                    // corrected on the first tap.
                    IconButton(
                        onClick = { page = safePage - 1 },
                        enabled = safePage > 0
                    ) {
                        Icon(imageVector = Icons.Default.ChevronLeft, contentDescription = "Página anterior")
                    }

                    // Shown one-based, so index 0 of 2 pages reads 1 / 2.
                    Text("${safePage + 1} / $pageCount", color = DialMuted, fontSize = (12f * scale).sp)

                    // Disabled on the last page, where safePage + 1 equals pageCount.
                    IconButton(
                        onClick = { page = safePage + 1 },
                        enabled = safePage + 1 < pageCount
                    ) {
                        Icon(imageVector = Icons.Default.ChevronRight, contentDescription = "Próxima página")
                    }
                }

                // Always draws the full rows by columns layout, even on a short last page.
                repeat(grid.rows) { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each cell maps to a flat index into memories: on page 1 with capacity 6
                        // and 3 columns, row 1 column 2 is 6 + 3 + 2 = 11.
                        repeat(grid.columns) { column ->
                            val index = safePage * grid.capacity + row * grid.columns + column
                            // Past the end of the list, getOrNull returns null and the trailing
                            // Spacer takes the slot with the same weight and height, which keeps
                            // the columns aligned.
                            memories.getOrNull(index)?.let { memoryStation ->
                                OutlinedButton(
                                    onClick = { onTune(memoryStation) },
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(grid.cellHeight.dp)
                                        .testTag("dial-memory-$index"),
                                    shape = RoundedCornerShape(6.dp),
                                    colors = ButtonDefaults.outlinedButtonColors(
                                        containerColor = if (memoryStation.id == station?.id) Color(0xFF203B36) else Color.Transparent
                                    ),
                                    contentPadding = PaddingValues((8f * scale).dp),
                                ) {
                                    Column(Modifier.weight(1f)) {

                                        Text(
                                            memoryStation.name,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 3,
                                            overflow = TextOverflow.Ellipsis
                                        )

                                        // A station with no dial text shows an empty line here.
                                        Text(
                                            memoryStation.dialLabel,
                                            color = DialMuted,
                                            fontSize = 10.sp,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis
                                        )

                                        // Sized to 35 percent of the cell height, so a 100 dp cell
                                        // gets a 35 dp button. It invokes the same onTune as the
                                        // whole cell.
                                        IconButton(
                                            onClick = { onTune(memoryStation) },
                                            modifier = Modifier
                                                .align(Alignment.End)
                                                .size(grid.cellHeight.dp * 0.35f)
                                                .testTag("dial-memory-play-$index"),
                                        ) {
                                            // The station whose id matches station gets a pause
                                            // icon and the tinted container color; every other
                                            // cell shows play on a transparent background.
                                            Icon(
                                                imageVector = if (memoryStation.id == station?.id) Icons.Default.Pause
                                                else Icons.Default.PlayArrow,
                                                contentDescription = "Tocar",
                                                modifier = Modifier.size(18.dp)
                                            )
                                        }
                                    }
                                }
                            } ?: Spacer(Modifier.weight(1f).height(grid.cellHeight.dp))
                        }
                    }
                }
            }
        }
    }
}

private fun BoxWithConstraintsScope.logFutureDialWindow(
    fontScale: Float,
    state: MainScreenUiState,
    scale: Float,
) {
    // Width and height are in dp as floats, not pixels; unbounded constraints show up as Infinity.
    val windowDpW = maxWidth.value
    val windowDpH = maxHeight.value
    val appearance = state.dial.appearance
    Log.i(
        "DrabeMexDial",
        "windowDp=${windowDpW}x$windowDpH font=$fontScale appearance=$appearance scale=$scale",
    )
}
