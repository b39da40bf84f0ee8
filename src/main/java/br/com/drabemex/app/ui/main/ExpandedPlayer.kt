/*
 * Full-screen now-playing player built from Jetpack Compose pieces, plus a searchable station
 * picker dialog and a chip row for choosing the navigation mode. ExpandedPlayer draws everything
 * from the PlaybackState and RecordingState snapshots it is given and sends every user action back
 * through callbacks, so the caller owns all playback, recording and favorite state. The only local
 * state is the search query in RadioPickerDialog and the per-URL load-failure flags in
 * PlayerArtwork. Artwork falls back from the song cover to the station logo to a static icon as
 * each image load fails.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material.icons.outlined.Radio
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.playback.PlaybackState
import br.com.drabemex.app.playback.RadioNavigationMode
import br.com.drabemex.app.recording.RecordingState

/**
 * Stateless row with one FilterChip per RadioNavigationMode entry. The chip marked selected comes
 * only from mode, and a click only reports the tapped entry, so nothing changes on screen until
 * the caller passes the new mode back in.
 */
@Composable
fun NavigationModeSelector(
    mode: RadioNavigationMode,
    onChange: (RadioNavigationMode) -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Chips follow the declaration order of the enum. Only FAVORITES gets the heart icon, and
        // every other entry, including any added later, gets the list icon.
        RadioNavigationMode.entries.forEach { item ->
            FilterChip(
                selected = mode == item,
                onClick = { onChange(item) },
                label = { Text(item.label) },
                leadingIcon = {
                    Icon(
                        imageVector = if (item == RadioNavigationMode.FAVORITES) {
                            Icons.Default.Favorite
                        } else {
                            Icons.AutoMirrored.Filled.List
                        },
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                }
            )
        }
    }
}

/**
 * Station picker whose search text lives only inside this composable. Tapping a row calls onSelect
 * and does not dismiss the dialog itself, so the caller must close it if selection should end the
 * dialog. A null selectedId marks no row as current.
 */
@Composable
fun RadioPickerDialog(
    stations: List<RadioStation>,
    selectedId: String?,
    onSelect: (RadioStation) -> Unit,
    onDismiss: () -> Unit
) {
    // The query survives recomposition but starts empty again each time the dialog enters
    // composition.
    var query by remember { mutableStateOf("") }
    // The filtered list is recomputed only when the station list or the raw query changes. The
    // query is trimmed before filtering, so typing "  rock " filters the same way as "rock".
    val filtered = remember(stations, query) {
        filterAndSortStations(
            stations,
            query.trim(),
            RadioSort.NAME,
            RadioTypeFilter.ALL,
            false
        )
    }
    // The confirm button only dismisses the dialog. It never applies a selection.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("Fechar") } },
        title = { Text("Selecionar rádio") },
        text = {
            Column(verticalArrangement = Arrangement.Top) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Buscar") },
                    modifier = Modifier.fillMaxWidth(),
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    trailingIcon = {
                        if (query.isNotEmpty()) IconButton({ query = "" }) {
                            Icon(Icons.Default.Close, "Limpar busca")
                        }
                    },
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                // Capping the list at 360dp keeps a long station list scrolling inside the dialog
                // instead of pushing the dialog past the screen.
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                    // The empty message is a separate item. items() with an empty list adds
                    // nothing, so this message is the only row shown.
                    if (filtered.isEmpty()) {
                        item { Text("Nenhuma rádio encontrada.") }
                    }
                    // Rows are keyed by station id, which keeps row identity stable while
                    // filtering. Ids must be unique within the filtered list, because LazyColumn
                    // rejects duplicate keys.
                    items(filtered, key = { it.id }) { station ->
                        val selected = selectedId == station.id
                        ListItem(
                            headlineContent = { Text(station.name) },
                            supportingContent = station.genres.firstOrNull()?.let { genre -> { Text(genre) } },
                            leadingContent = {
                                Icon(
                                    imageVector = when {
                                        // Being the current station takes precedence, so a
                                        // favorite that is also selected shows the check mark, not
                                        // the heart.
                                        selected -> Icons.Default.CheckCircle
                                        station.favorite -> Icons.Default.Favorite
                                        else -> Icons.Outlined.Radio
                                    },
                                    contentDescription = if (selected) "Rádio atual" else null,
                                    tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            },
                            modifier = Modifier
                                .clickable { onSelect(station) }
                                .semantics {
                                    // Row-level semantics announce either the current state or the
                                    // action together with the station name, because the icon only
                                    // has a description in the selected case.
                                    contentDescription = if (selected) {
                                        "Rádio atual: ${station.name}"
                                    } else {
                                        "Selecionar ${station.name}"
                                    }
                                }
                        )
                    }
                }
            }
        }
    )
}

/**
 * Full-screen dialog that shows playback state and forwards every control to a callback. When the
 * current item is a recording (isRecordingPlayback), the previous and next buttons and the mode
 * selector are hidden and the header reads "Gravação". Dismissal comes from the collapse button or
 * from the dialog's own dismiss request, and both call onDismiss.
 */
@Composable
fun ExpandedPlayer(
    playback: PlaybackState,
    recording: RecordingState,
    station: RadioStation?,
    mode: RadioNavigationMode,
    onModeChange: (RadioNavigationMode) -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onTogglePlayPause: () -> Unit,
    onFavorite: (String) -> Unit,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onDismiss: () -> Unit
) {
    // Turning off the platform default width lets the Surface below fill the whole window instead
    // of a centered, width-limited card.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            // safeDrawingPadding keeps the header and controls clear of system bars and display
            // cutouts now that the dialog is full screen.
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onDismiss) {
                        Icon(Icons.Default.KeyboardArrowDown, "Recolher player no ar")
                    }
                    // The weighted title takes all remaining row width, which pushes the favorite
                    // button to the far end.
                    Text(
                        if (playback.isRecordingPlayback) "Gravação" else "No ar",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The favorite button appears only when a station is known. The icon and its
                    // description reflect station.favorite, and the click passes only the station
                    // id, leaving the caller to decide what to change.
                    if (station != null) {
                        IconButton({ onFavorite(station.id) }) {
                            Icon(
                                if (station.favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                contentDescription = if (station.favorite) "Remover dos favoritos" else "Adicionar aos favoritos",
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                }

                // The weight gives this box all height left under the header, and maxHeight inside
                // it is that remaining height, which feeds the artwork size.
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                    // Artwork takes about 38% of the available height, kept between 120dp and 300dp
                    val artSize = (maxHeight * 0.38f).coerceIn(120.dp, 300.dp)
                    // The content scrolls, so on short screens the controls below the artwork stay
                    // reachable instead of being clipped.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 24.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The artwork is the smaller of artSize and the padded content width, and
                        // aspectRatio keeps it square. For example, a remaining height of 500dp
                        // gives 190dp, a height of 250dp gives 95dp, which is raised to 120dp, and
                        // a height of 1000dp gives 380dp, which is capped at 300dp.
                        PlayerArtwork(
                            playback = playback,
                            modifier = Modifier
                                .widthIn(max = artSize)
                                .fillMaxWidth()
                                .aspectRatio(1f)
                        )
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            // "Top Radios" is shown whenever the playback has no title.
                            Text(playback.title ?: "Top Radios", textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineSmall)
                            playback.subtitle?.let {
                                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                        // The block appears only when nowPlayingText is set, yet it displays
                        // nowPlayingTitle and nowPlayingArtist, each only if that field is
                        // non-null.
                        if (playback.nowPlayingText != null) {
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                playback.nowPlayingTitle?.let {
                                    Text(it, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
                                }
                                playback.nowPlayingArtist?.let {
                                    Text(it, color = MaterialTheme.colorScheme.secondary, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
                                }
                            }
                        }
                        // The first matching condition wins, so the order sets the precedence.
                        // Offline beats everything, then reconnecting, then buffering, then
                        // paused. For example, a stream that is reconnecting while not playing
                        // shows "Reconectando a rádio", not "Pausado". A continuity status is
                        // shown only while playing normally, ahead of the recording and live
                        // labels.
                        Text(
                            text = when {
                                playback.isOffline -> if (playback.isPlaying) "Offline · áudio salvo" else "Offline · pausado"
                                playback.isReconnecting -> "Reconectando a rádio"
                                playback.isBuffering -> "Carregando áudio"
                                !playback.isPlaying -> "Pausado"
                                playback.continuityStatus != null -> playback.continuityStatus
                                playback.isRecordingPlayback -> "Reproduzindo gravação"
                                else -> "Ao vivo"
                            },
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelLarge
                        )

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(24.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Previous is hidden during recording playback, and otherwise it is
                            // disabled whenever canGoPrevious is false.
                            if (!playback.isRecordingPlayback) {
                                IconButton(
                                    onClick = onPrevious,
                                    modifier = Modifier.size(52.dp),
                                    enabled = playback.canGoPrevious
                                ) { Icon(Icons.Default.SkipPrevious, "Ir para rádio anterior", modifier = Modifier.size(34.dp)) }
                            }
                            FilledIconButton(
                                onClick = onTogglePlayPause,
                                modifier = Modifier.size(72.dp),
                                shape = CircleShape
                            ) {
                                // Pause is shown while playing, buffering or reconnecting, so a
                                // stream that is still loading can be stopped from the same
                                // button. The icon condition and the description condition must
                                // stay identical, or screen readers would announce the wrong
                                // action.
                                Icon(
                                    if (playback.isPlaying || playback.isBuffering || playback.isReconnecting) Icons.Default.Pause else Icons.Default.PlayArrow,
                                    contentDescription = if (playback.isPlaying || playback.isBuffering || playback.isReconnecting) "Pausar reprodução" else "Retomar reprodução",
                                    modifier = Modifier.size(40.dp)
                                )
                            }
                            // Next mirrors previous: it is hidden during recording playback and
                            // gated by canGoNext.
                            if (!playback.isRecordingPlayback) {
                                IconButton(
                                    onClick = onNext,
                                    modifier = Modifier.size(52.dp),
                                    enabled = playback.canGoNext
                                ) { Icon(Icons.Default.SkipNext, "Ir para próxima rádio", modifier = Modifier.size(34.dp)) }
                            }
                        }

                        // Station navigation modes have no meaning while a recording plays, so the
                        // selector is hidden then.
                        if (!playback.isRecordingPlayback) {
                            NavigationModeSelector(mode = mode, onChange = onModeChange)
                        }

                        // The record button shows while a recording runs, even if radioId is null,
                        // so it can always be stopped. Otherwise it shows only when a radio is
                        // loaded. The click handler, icon and label are all chosen from
                        // recording.isActive.
                        if (recording.isActive || playback.radioId != null) {
                            OutlinedButton(if (recording.isActive) onStopRecording else onStartRecording) {
                                Icon(
                                    if (recording.isActive) Icons.Default.StopCircle else Icons.Default.FiberManualRecord,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.error
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(if (recording.isActive) "Parar gravação" else "Gravar agora")
                            }
                            if (recording.isActive) {
                                // orEmpty keeps a null radioName from printing as "null", which
                                // leaves just "Gravando ".
                                Text(
                                    "Gravando ${recording.radioName.orEmpty()}",
                                    color = MaterialTheme.colorScheme.error,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Square artwork box that tries the song cover first, then the station artwork, then falls back to
 * an icon. Each image source has its own failure flag, so one broken URL does not block the other.
 */
@Composable
private fun PlayerArtwork(
    playback: PlaybackState,
    modifier: Modifier = Modifier
) {
    // Both flags are keyed on the radio id and on their own URL, so a new station or a new cover
    // URL resets the flag and gets a fresh load attempt.
    var songArtworkFailed by remember(playback.radioId, playback.songArtworkUrl) { mutableStateOf(false) }
    var artworkFailed by remember(playback.radioId, playback.artworkUrl) { mutableStateOf(false) }
    val songArtworkUrl = playback.songArtworkUrl?.takeUnless { songArtworkFailed }
    // Example: when the song cover fails, onError sets songArtworkFailed, and recomposition then
    // picks artworkUrl. If that also fails, rawArtworkUrl becomes null and the icon is drawn.
    val rawArtworkUrl = songArtworkUrl ?: playback.artworkUrl?.takeUnless { artworkFailed }
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
        contentAlignment = Alignment.Center
    ) {
        // The icon reflects the content kind: a music library for recordings and a radio for live
        // stations.
        if (rawArtworkUrl == null) {
            Icon(
                imageVector = if (playback.isRecordingPlayback) Icons.Default.LibraryMusic else Icons.Outlined.Radio,
                contentDescription = null,
                modifier = Modifier.size(88.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        } else {
            // The song cover fills the box edge to edge, while a station logo gets 20dp padding.
            // The accessibility description also differs between the two.
            AsyncImage(
                model = rawArtworkUrl,
                contentDescription = if (songArtworkUrl != null) {
                    "Capa da música"
                } else {
                    "Logo da ${playback.title}"
                },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(if (songArtworkUrl != null) 0.dp else 20.dp),
                contentScale = ContentScale.Fit,
                onError = {
                    if (songArtworkUrl != null) {
                        // songArtworkUrl is non-null only when this load was the song cover, so it
                        // tells which flag to set. This moves the fallback one step along instead
                        // of retrying the same URL.
                        songArtworkFailed = true
                    } else {
                        artworkFailed = true
                    }
                }
            )
        }
    }
}
