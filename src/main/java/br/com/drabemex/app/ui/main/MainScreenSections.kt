/*
 * The main screen: a top bar with the brand, the car-mode and settings buttons; one of five
 * sections chosen in the bottom navigation (radios, favourites, top songs, recordings and
 * schedules), each under pull to refresh; and a mini player above the navigation while something
 * is loaded or recording. The fixed labels and icons come from ComposableSingletonsMainScreenKt.
 * Also here: the cards for stations, top songs and recordings, the recording dialogs and the
 * update dialog.
 */
package br.com.drabemex.app.ui.main

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Radio
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.drabemex.app.R
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.recording.RecordingItem
import br.com.drabemex.app.topsongs.TopSong
import br.com.drabemex.app.update.AppUpdateState
import coil3.compose.AsyncImage
import br.com.drabemex.app.ui.main.ComposableSingletonsMainScreenKt as Slots

/** The public rankings page behind "Ver rankings no site". */
private const val TOP_SONGS_SITE_URL = "https://radioranking.example/rankings"

/**
 * Draws everything from the state passed in and sends every user action to the view model or to
 * the two navigation callbacks; it holds no state of its own. The car-mode button does not
 * navigate: it only calls setDialActive(true), and whoever reads that flag decides what follows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    state: MainScreenUiState,
    viewModel: MainScreenViewModel,
    snackbarHostState: SnackbarHostState,
    onSettings: () -> Unit,
    onOpenPlayer: () -> Unit,
) {
    // The Scaffold's padding goes to the refresh box below, so section content never sits under
    // the top bar, the mini player or the navigation bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = Slots.brandTitle,
                actions = {
                    IconButton(onClick = { viewModel.setDialActive(true) }, content = Slots.carModeIcon)
                    IconButton(onClick = onSettings, content = Slots.settingsIcon)
                }
            )
        },
        bottomBar = {
            Column {
                // Either condition is enough on its own. A recording that runs with nothing loaded
                // still gets the bar, so it can be stopped from here.
                if (state.playback.hasMedia || state.recording.isActive) {
                    MiniPlayer(state, viewModel, onOpenPlayer)
                }
                NavigationBar {
                    // There is one tab per MainSection entry, in the enum's declared order. Both
                    // when expressions below are used as values, so they must cover every entry. A
                    // new section fails to compile until it has an icon, a label and a branch in
                    // the content switch.
                    MainSection.entries.forEach { section ->
                        NavigationBarItem(
                            selected = state.section == section,
                            onClick = { viewModel.setSection(section) },
                            icon = when (section) {
                                MainSection.RADIOS -> Slots.radiosTabIcon
                                // Unlike the other tabs, the favourites icon is built here instead
                                // of coming from Slots. It has no content description; the tab's
                                // label carries its name.
                                MainSection.FAVORITES -> ({ Icon(Icons.Default.Favorite, null) })
                                MainSection.TOP_SONGS -> Slots.topSongsTabIcon
                                MainSection.RECORDINGS -> Slots.recordingsTabIcon
                                MainSection.SCHEDULES -> Slots.schedulesTabIcon
                            },
                            label = when (section) {
                                MainSection.RADIOS -> Slots.radiosTabLabel
                                MainSection.FAVORITES -> Slots.favoritesTabLabel
                                MainSection.TOP_SONGS -> Slots.topSongsTabLabel
                                MainSection.RECORDINGS -> Slots.recordingsTabLabel
                                MainSection.SCHEDULES -> Slots.schedulesTabLabel
                            }
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = viewModel::refresh,
            modifier = Modifier.padding(padding).fillMaxSize()
        ) {
            // Every section sits inside the same pull-to-refresh box. A pull always calls
            // viewModel.refresh, whichever section is shown, and state.isRefreshing drives the
            // indicator for all of them.
            when (state.section) {
                // Radios and favourites share one composable with the same arguments. Which
                // stations appear, including the favourites-only case, is decided by
                // state.stations, not here.
                MainSection.RADIOS, MainSection.FAVORITES -> RadioLibrary(state, viewModel)
                MainSection.TOP_SONGS -> TopSongsLibrary(state, viewModel)
                MainSection.RECORDINGS -> RecordingLibrary(state, viewModel)
                MainSection.SCHEDULES -> ScheduleLibrary(state, viewModel)
            }
        }
    }
}

/** The app's name as the top bar's title. */
@Composable
fun BrandTitle() {
    // maxLines = 1 keeps the title on a single line beside the action buttons.
    Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold, maxLines = 1)
}

@Composable
private fun RadioLibrary(state: MainScreenUiState, viewModel: MainScreenViewModel) {
    val stations = state.stations
    // RadioLibraryItemContent gets the same list used for the item count and keys below, so each
    // index it receives points into that list. A tap plays the station, and the heart goes to
    // viewModel::toggleFavorite.
    val itemContent = RadioLibraryItemContent(stations, state, { station -> viewModel.play(station) }, viewModel::toggleFavorite)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The search field and filter chips are the list's first item, so they scroll away with
        // the stations instead of staying pinned.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = state.query,
                    onValueChange = viewModel::setQuery,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = Slots.searchPlaceholder,
                    leadingIcon = Slots.searchIcon,
                    trailingIcon = if (state.query.isNotEmpty()) {
                        { IconButton(onClick = { viewModel.setQuery("") }, content = Slots.clearSearchIcon) }
                    } else {
                        // null leaves the field with no trailing slot at all.
                        null
                    },
                    singleLine = true
                )
                // The chips sit in a horizontally scrolling row, so on narrow screens the last
                // chips, including the sort choice, can be reached by swiping instead of being cut
                // off.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // There is one chip per RadioTypeFilter entry. Only the one equal to
                    // state.typeFilter shows as selected, so exactly one is highlighted at a time.
                    RadioTypeFilter.entries.forEach { type ->
                        FilterChip(
                            selected = state.typeFilter == type,
                            onClick = { viewModel.setTypeFilter(type) },
                            label = when (type) {
                                RadioTypeFilter.ALL -> Slots.allTypesLabel
                                RadioTypeFilter.FM -> Slots.fmTypeLabel
                                RadioTypeFilter.WEB -> Slots.webTypeLabel
                            }
                        )
                    }
                    SortChoice(state.sort, viewModel::setSort)
                }
            }
        }
        // The error sits above whatever stations are in state, so a failed refresh keeps the list
        // already shown. Retry calls the same refresh as the pull gesture.
        state.errorMessage?.let { message ->
            item {
                Column {
                    Text(message, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = viewModel::refresh, content = Slots.retryCatalogButtonContent)
                }
            }
        }
        // The spinner appears only before any station has arrived. Later refreshes with stations
        // on screen show just the pull indicator.
        if (state.isLoading && stations.isEmpty()) {
            item { CircularProgressIndicator(Modifier.padding(16.dp)) }
        }
        // The catalog has stations, but the search, type filter or favourites show none of them.
        if (state.totalCount > 0 && stations.isEmpty()) {
            // When totalCount is 0, neither this item nor the spinner (once loading ends) shows.
            // An empty catalogue therefore leaves only the header and any error message.
            item(content = ComposableSingletonsExpandedPlayerKt.noRadioFoundItem)
        }
        // Keys let the list keep each row tied to its station when search, filter or sort reorder
        // it. Compose requires keys to be unique within the list, so RadioStationIdKey must differ
        // for every station shown.
        items(stations.size, key = { index -> RadioStationIdKey(stations[index]) }) { index ->
            itemContent(this, index)
        }
    }
}

/** The sort order, shown as its current label that opens a menu of the three orders. */
@Composable
private fun SortChoice(sort: RadioSort, onSortChange: (RadioSort) -> Unit) {
    // The menu's open flag belongs to this chip alone and is held with remember, not saved state.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // selected is always false, so the chip acts as a button that shows the current order
        // rather than as a toggle.
        FilterChip(
            selected = false,
            onClick = { expanded = true },
            label = { Text("Ordem: ${sort.label()}") }
        )
        // Picking an item closes the menu first, then reports the order. The chip's label changes
        // only once the new sort comes back in state.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            RadioSort.entries.forEach { item ->
                DropdownMenuItem(
                    text = { Text(item.label()) },
                    onClick = {
                        expanded = false
                        onSortChange(item)
                    }
                )
            }
        }
    }
}

/**
 * The when covers all three RadioSort entries, so a new entry fails to compile until it has a
 * label here.
 */
private fun RadioSort.label(): String = when (this) {
    RadioSort.NAME -> "Nome"
    RadioSort.NEWEST -> "Mais novas"
    RadioSort.FREQUENCY -> "Frequência"
}

/**
 * isActive and isPlaying are independent. The active station gets the primary-container
 * background, and only a playing one also shows the equaliser icon, so a paused active station is
 * tinted without it.
 */
@Composable
fun StationCard(
    station: RadioStation,
    isActive: Boolean,
    isPlaying: Boolean,
    onClick: () -> Unit,
    onFavoriteToggle: () -> Unit,
) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = if (isActive) {
            CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        } else {
            CardDefaults.cardColors()
        }
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The radio icon is drawn first. When there is a URL, the logo is layered over it
                // in the same clipped 48 dp box, so the icon shows wherever the image paints
                // nothing.
                Icon(Icons.Outlined.Radio, null, tint = MaterialTheme.colorScheme.primary)
                if (station.logoUrl != null) {
                    AsyncImage(model = station.logoUrl, contentDescription = null, modifier = Modifier.fillMaxSize())
                }
            }
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // weight(1f, fill = false) lets a long name shrink and end in an ellipsis, so
                    // the "Nova" badge keeps its room. A short name takes only its own width, and
                    // the badge sits right after it.
                    Text(
                        station.name,
                        modifier = Modifier.weight(1f, fill = false),
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    if (isNewRadio(station)) {
                        Text("Nova", color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelSmall)
                    }
                }
                Text(station.locationLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Text(station.dialLabel, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            }
            if (isPlaying) {
                Icon(Icons.Default.GraphicEq, "Tocando", tint = MaterialTheme.colorScheme.primary)
            }
            // The heart and its description follow station.favorite, so they change only when the
            // toggled station comes back in state. The click itself just calls onFavoriteToggle.
            IconButton(onClick = onFavoriteToggle) {
                Icon(
                    if (station.favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = if (station.favorite) "Remover dos favoritos" else "Adicionar aos favoritos",
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}

@Composable
private fun TopSongsLibrary(state: MainScreenUiState, viewModel: MainScreenViewModel) {
    val context = LocalContext.current
    // A null topSongs result is treated as an empty list, so the count, keys and item content
    // below all read the same list.
    val songs = state.topSongs?.items.orEmpty()
    val itemContent = MainScreenTopSongsLibraryItem(songs)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Column {
                // The ranking's label is shown only when it is present and not blank.
                state.topSongs?.label?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.titleMedium)
                }
                // Opens the rankings page through whatever app handles a VIEW intent for the URL,
                // started from the screen's context.
                TextButton(
                    onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(TOP_SONGS_SITE_URL))) },
                    content = Slots.rankingsSiteButtonContent
                )
            }
        }
        state.topSongsErrorMessage?.let { message ->
            item {
                Column {
                    Text(message, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = viewModel::refresh, content = Slots.retryTopSongsButtonContent)
                }
            }
        }
        // The spinner shows only while the first top-songs load is unfinished and no songs are
        // held. After that, an empty list shows just the header and any error.
        if (!state.topSongsInitialized && songs.isEmpty()) {
            item { CircularProgressIndicator(Modifier.padding(16.dp)) }
        }
        // TopSongRankKey gives each row its key, and the keys must be unique among the songs
        // shown.
        items(songs.size, key = { index -> TopSongRankKey(songs[index]) }) { index ->
            itemContent(this, index)
        }
    }
}

@Composable
fun TopSongCard(song: TopSong) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The rank gets a fixed 32 dp column, so titles line up whatever the number of digits
            // in the rank.
            Text("${song.rank}", modifier = Modifier.width(32.dp), style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary)
            Column(Modifier.weight(1f)) {
                Text(song.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(song.artist, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // The play count is printed as a plain number followed by "execuções", with no
            // grouping or abbreviation.
            Text("${song.plays} execuções", style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * The three request holders are the only link between cards and dialogs. A card's menu stores its
 * recording in one holder, the matching dialog below shows while that holder is non-null, and
 * every way out of a dialog sets it back to null.
 */
@Composable
private fun RecordingLibrary(state: MainScreenUiState, viewModel: MainScreenViewModel) {
    val recordings = state.recordings
    val renameTarget = remember { mutableStateOf<RecordingItem?>(null) }
    val trimTarget = remember { mutableStateOf<RecordingItem?>(null) }
    val deleteTarget = remember { mutableStateOf<RecordingItem?>(null) }
    val itemContent = RecordingLibraryItemContent(
        recordings,
        state,
        { recording -> viewModel.play(recording) },
        renameTarget,
        trimTarget,
        deleteTarget,
    )
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        state.recordingsErrorMessage?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error) }
        }
        // The empty message waits for recordingsInitialized, so it does not flash before the first
        // load. Unlike the other sections, there is no spinner here.
        if (state.recordingsInitialized && recordings.isEmpty()) {
            item(content = Slots.emptyRecordingsItem)
        }
        // Keys come from RecordingIdKey and must be unique within the list shown.
        items(recordings.size, key = { index -> RecordingIdKey(recordings[index]) }) { index ->
            itemContent(this, index)
        }
    }
    // The dialogs are composed after the list. Each opens as its own window, so its place in the
    // tree does not affect where it appears.
    renameTarget.value?.let { recording ->
        RenameRecordingDialog(recording, renameTarget) { title -> viewModel.renameRecording(recording, title) }
    }
    // Confirming clears the holder first, which closes the dialog, and then asks the view model to
    // delete. Dismissing or cancelling only clears the holder.
    deleteTarget.value?.let { recording ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = Slots.deleteDialogTitle,
            text = { Text(recording.displayName) },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteTarget.value = null
                        viewModel.deleteRecording(recording)
                    },
                    content = Slots.confirmDeleteButtonContent
                )
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }, content = Slots.cancelDeleteButtonContent) }
        )
    }
    // The trim dialog reports start and end in milliseconds; what is made from them is up to
    // viewModel.trimRecording.
    trimTarget.value?.let { recording ->
        TrimRecordingDialog(recording, trimTarget) { startMs, endMs -> viewModel.trimRecording(recording, startMs, endMs) }
    }
}

/**
 * Closes the same way as the delete dialog, by clearing the shared holder, and saving clears it
 * before calling onSave. Save is enabled only for a non-blank name and passes it trimmed, so
 * onSave never receives blank text.
 */
@Composable
private fun RenameRecordingDialog(recording: RecordingItem, target: MutableState<RecordingItem?>, onSave: (String) -> Unit) {
    // The field starts as the display name without its last extension: "show.mp3" gives "show" and
    // "a.b.mp3" gives "a.b", while a name with no dot is kept whole. It is keyed on the recording,
    // so a different target resets the text.
    var title by remember(recording) { mutableStateOf(recording.displayName.substringBeforeLast('.')) }
    AlertDialog(
        onDismissRequest = { target.value = null },
        title = Slots.renameDialogTitle,
        text = {
            OutlinedTextField(value = title, onValueChange = { title = it }, label = Slots.recordingNameLabel, singleLine = true)
        },
        confirmButton = {
            TextButton(
                onClick = {
                    target.value = null
                    onSave(title.trim())
                },
                enabled = title.isNotBlank(),
                content = Slots.saveNameButtonContent
            )
        },
        dismissButton = { TextButton(onClick = { target.value = null }, content = Slots.cancelRenameButtonContent) }
    )
}

/** Picks the copy's start and end inside the recording's duration. */
@Composable
private fun TrimRecordingDialog(recording: RecordingItem, target: MutableState<RecordingItem?>, onSave: (Long, Long) -> Unit) {
    // A negative duration is clamped to 0, so the initial range below never runs backwards.
    val duration = recording.durationMs.coerceAtLeast(0L).toFloat()
    // Keyed on the recording, the selection starts as the whole recording and resets when another
    // recording is targeted.
    var range by remember(recording) { mutableStateOf(0f..duration) }
    // Saving clears the holder, then passes the slider's floats cut down to whole milliseconds.
    // Save is never disabled, so the untouched full range can be sent as is.
    AlertDialog(
        onDismissRequest = { target.value = null },
        title = Slots.trimDialogTitle,
        text = {
            Column {
                // Shows the current start and end as m:ss, truncated to whole seconds.
                Text("${formatDuration(range.start.toLong())} – ${formatDuration(range.endInclusive.toLong())}")
                // The track is at least 0 to 1, so it is never empty. For a duration of 0, the
                // selection starts at 0..0 on a 0..1 track.
                RangeSlider(value = range, onValueChange = { range = it }, valueRange = 0f..duration.coerceAtLeast(1f))
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    target.value = null
                    onSave(range.start.toLong(), range.endInclusive.toLong())
                },
                content = Slots.saveCopyButtonContent
            )
        },
        dismissButton = { TextButton(onClick = { target.value = null }, content = Slots.cancelTrimButtonContent) }
    )
}

private fun formatDuration(ms: Long): String {
    // Integer division drops the leftover milliseconds, and minutes are never split into hours: 3
    // 725 000 ms is 3725 s, which gives "62:05".
    val seconds = ms / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

/**
 * canEdit enables or disables all three menu actions together. Each action closes the menu before
 * calling back, and a tap on the card itself goes only to onClick.
 */
@Composable
fun RecordingCard(
    item: RecordingItem,
    isActive: Boolean,
    isPlaying: Boolean,
    onClick: () -> Unit,
    canEdit: Boolean,
    onRename: () -> Unit,
    onTrim: () -> Unit,
    onDelete: () -> Unit,
) {
    // Each card holds its own menu flag with remember, so opening one card's menu leaves the
    // others closed.
    var menuOpen by remember { mutableStateOf(false) }
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = if (isActive) {
            CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        } else {
            CardDefaults.cardColors()
        }
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The play or pause glyph only mirrors isPlaying and has no description. The tap is
            // handled by the whole card.
            Icon(
                if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
            Column(Modifier.weight(1f)) {
                Text(item.displayName, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The subtitle joins station name, duration and format label with middle dots. For
                // example, a 725 000 ms recording shows "12:05" in the middle.
                Text(
                    "${item.radioName} · ${formatDuration(item.durationMs)} · ${item.formatLabel}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Box {
                IconButton(onClick = { menuOpen = true }, content = Slots.recordingMenuIcon)
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(
                        text = Slots.renameMenuLabel,
                        leadingIcon = Slots.renameMenuIcon,
                        enabled = canEdit,
                        onClick = { menuOpen = false; onRename() }
                    )
                    DropdownMenuItem(
                        text = Slots.trimMenuLabel,
                        leadingIcon = Slots.trimMenuIcon,
                        enabled = canEdit,
                        onClick = { menuOpen = false; onTrim() }
                    )
                    DropdownMenuItem(
                        text = Slots.deleteMenuLabel,
                        leadingIcon = Slots.deleteMenuIcon,
                        enabled = canEdit,
                        onClick = { menuOpen = false; onDelete() }
                    )
                }
            }
        }
    }
}

@Composable
fun EmptyRecordings() {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Nenhuma gravação ainda", style = MaterialTheme.typography.titleMedium)
        Text(
            "Abra o player de uma rádio e toque em \"Gravar agora\".",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/** The bar over the navigation while a station or recording is loaded, or a recording runs. */
@Composable
private fun MiniPlayer(state: MainScreenUiState, viewModel: MainScreenViewModel, onOpenPlayer: () -> Unit) {
    val playback = state.playback
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenPlayer),
        color = MaterialTheme.colorScheme.surfaceContainerHigh
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                // The title falls back to the recording's station name when nothing is loaded, and
                // to an empty string if that is null too. The second line prefers the now-playing
                // text over the subtitle and is left out when both are null.
                Text(
                    playback.title ?: state.recording.radioName.orEmpty(),
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                (playback.nowPlayingText ?: playback.subtitle)?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Play/pause and close appear only with media loaded. The stop-recording button
            // depends only on recording.isActive, so both groups can appear together.
            if (playback.hasMedia) {
                // Buffering and reconnecting count as playing, so the button shows pause, and a
                // tap goes to togglePlayPause as a pause while the stream is still starting or
                // recovering.
                val playing = playback.isPlaying || playback.isBuffering || playback.isReconnecting
                IconButton(onClick = viewModel::togglePlayPause) {
                    Icon(
                        if (playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = if (playing) "Pausar" else "Tocar"
                    )
                }
                IconButton(onClick = viewModel::stopPlayback, content = Slots.closePlayerIcon)
            }
            if (state.recording.isActive) {
                IconButton(onClick = viewModel::stopRecording, content = Slots.stopRecordingIcon)
            }
        }
    }
}

/** The update offer, its download, the ready APK and a failed attempt; nothing while idle. */
@Composable
fun AppUpdateDialog(
    update: AppUpdateState,
    onDownload: () -> Unit,
    onDismiss: () -> Unit,
    onInstall: (AppUpdateState.Ready) -> Unit,
) {
    // Shows one dialog per update state. In Available, the dismiss button's label depends on
    // update.mandatory, but it always calls onDismiss. While downloading, onDismissRequest does
    // nothing, so back and outside taps leave the dialog open, and the text slot is null when
    // progress is unknown, so the dialog has no body. Failed retries through onDownload, the same
    // call that starts the first download.
    when (update) {
        is AppUpdateState.Available -> AlertDialog(
            onDismissRequest = onDismiss,
            icon = Slots.updateOfferIcon,
            title = { Text("Nova versão ${update.update.manifest.versionName}") },
            text = { Text(update.update.manifest.notes) },
            confirmButton = { TextButton(onClick = onDownload, content = Slots.updateNowButtonContent) },
            dismissButton = {
                TextButton(
                    onClick = onDismiss,
                    content = if (update.update.mandatory) Slots.keepVersionButtonContent else Slots.updateLaterButtonContent
                )
            }
        )
        is AppUpdateState.Downloading -> AlertDialog(
            onDismissRequest = { },
            icon = Slots.downloadProgressIcon,
            title = Slots.downloadingTitle,
            text = update.progress?.let { progress -> { Text("$progress%") } },
            confirmButton = Slots.waitButton
        )
        is AppUpdateState.Ready -> AlertDialog(
            onDismissRequest = onDismiss,
            icon = Slots.updateReadyIcon,
            title = Slots.updateReadyTitle,
            text = { Text("Versão ${update.update.manifest.versionName}") },
            confirmButton = { TextButton(onClick = { onInstall(update) }, content = Slots.installButtonContent) },
            dismissButton = { TextButton(onClick = onDismiss, content = Slots.installLaterButtonContent) }
        )
        is AppUpdateState.Failed -> AlertDialog(
            onDismissRequest = onDismiss,
            title = Slots.updateFailedTitle,
            text = { Text(update.message) },
            confirmButton = { TextButton(onClick = onDownload, content = Slots.retryUpdateButtonContent) },
            dismissButton = { TextButton(onClick = onDismiss, content = Slots.keepVersionOnFailureButtonContent) }
        )
        // Idle and Checking draw nothing, and listing them keeps the when covering every state it
        // names.
        AppUpdateState.Idle, AppUpdateState.Checking -> Unit
    }
}
