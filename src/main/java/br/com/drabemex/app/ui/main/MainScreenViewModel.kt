/*
 * Builds the main screen's single UI state and routes user actions to the playback, recording,
 * schedule, dial, equalizer, Bluetooth and update collaborators. Local flows hold the query, sort,
 * type filter, section, messages and editing flag. A chain of combine calls merges them with each
 * repository's state into one MainScreenUiState: baseUiState builds the record first, and each
 * later step overwrites a few fields. Setters only write those local flows or call a collaborator,
 * and the chain recomputes on the next emission. Top-level helpers do accent-insensitive search,
 * pt-BR collation and the "new radio" age check.
 */
package br.com.drabemex.app.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.drabemex.app.bluetooth.BluetoothAutomationRepository
import br.com.drabemex.app.bluetooth.BluetoothDeviceOption
import br.com.drabemex.app.data.RadioCatalogState
import br.com.drabemex.app.data.RadioRepository
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.dial.DialAppearance
import br.com.drabemex.app.dial.DialBand
import br.com.drabemex.app.dial.DialLogoStyle
import br.com.drabemex.app.dial.DialPoint
import br.com.drabemex.app.dial.DialRepository
import br.com.drabemex.app.dial.DialSettings
import br.com.drabemex.app.dial.dialCandidates
import br.com.drabemex.app.dial.frequencyKey
import br.com.drabemex.app.dial.selectedDialStation
import br.com.drabemex.app.playback.EqualizerRepository
import br.com.drabemex.app.playback.PlaybackController
import br.com.drabemex.app.playback.PlaybackState
import br.com.drabemex.app.playback.RadioNavigationMode
import br.com.drabemex.app.playback.RadioNavigationSettings
import br.com.drabemex.app.recording.RecordingController
import br.com.drabemex.app.recording.RecordingItem
import br.com.drabemex.app.recording.RecordingLibraryRepository
import br.com.drabemex.app.recording.RecordingLibraryState
import br.com.drabemex.app.recording.RecordingState
import br.com.drabemex.app.recording.RecordingStatus
import br.com.drabemex.app.schedule.RecordingSchedule
import br.com.drabemex.app.schedule.RecordingScheduleRepository
import br.com.drabemex.app.schedule.RecordingScheduleState
import br.com.drabemex.app.schedule.ScheduleCoordinator
import br.com.drabemex.app.telemetry.TelemetryRepository
import br.com.drabemex.app.topsongs.TopSongsRepository
import br.com.drabemex.app.topsongs.TopSongsState
import br.com.drabemex.app.update.AppUpdateRepository
import java.text.Collator
import java.text.Normalizer
import java.time.OffsetDateTime
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// Intervalo mínimo de seis horas entre verificações de atualização do app.
private const val APP_UPDATE_CHECK_INTERVAL_MS = 6 * 60 * 60 * 1_000L
// Rádios criadas há menos de sete dias contam como novas.
private const val NEW_RADIO_WINDOW_MS = 7 * 24 * 60 * 60 * 1_000L

/**
 * Filters in one pass on favorites, broadcast type and query, then sorts. The query is a substring
 * match against the normalized text of name, city, state, region, dial label and genres, and a
 * blank query keeps every station. Example: the query "São" becomes "sao" and matches a station
 * whose city is "Sao Paulo".
 */
fun filterAndSortStations(stations: List<RadioStation>, query: String, sort: RadioSort, type: RadioTypeFilter, favoritesOnly: Boolean): List<RadioStation> {
    val normalizedQuery = query.normalizedForSearch()
    // A pt-BR collator orders accented names by the language's alphabet rather than by raw code
    // points.
    val collator = Collator.getInstance(Locale.forLanguageTag("pt-BR"))
    val filtered = stations.filter { station ->
        val typeMatches = when (type) { RadioTypeFilter.ALL -> true; RadioTypeFilter.FM -> station.broadcastType.equals("fm", ignoreCase = true); RadioTypeFilter.WEB -> station.broadcastType.equals("web", ignoreCase = true) }
        // Fields are joined with spaces, so a query can match across neighbouring fields, e.g.
        // "paulo sp" when city and state are adjacent.
        val searchable = listOf(station.name, station.city, station.state, station.region, station.dialLabel, station.genres.joinToString(" ")).joinToString(" ").normalizedForSearch()
        (!favoritesOnly || station.favorite) && typeMatches && (normalizedQuery.isBlank() || searchable.contains(normalizedQuery))
    }
    return when (sort) {
        RadioSort.NAME -> filtered.sortedWith { left, right -> collator.compare(left.name, right.name) }
        // Newest first: right is compared with left, so later epoch millis come first. A null or
        // unparseable createdAt becomes 0, which puts those stations last. Ties fall back to name
        // order.
        RadioSort.NEWEST -> filtered.sortedWith { left, right -> val dateCompare = compareValues(parseCreatedAt(right.createdAt), parseCreatedAt(left.createdAt)); if (dateCompare != 0) dateCompare else collator.compare(left.name, right.name) }
        // The first comparison puts stations with a frequency ahead of those without, because
        // false sorts before true. The rest follow in ascending frequency and then by name, e.g.
        // 88.1, then 101.5, then stations with no frequency.
        RadioSort.FREQUENCY -> filtered.sortedWith { left, right -> var compare = compareValues(left.frequency == null, right.frequency == null); if (compare == 0) compare = compareValues(left.frequency ?: Double.MAX_VALUE, right.frequency ?: Double.MAX_VALUE); if (compare != 0) compare else collator.compare(left.name, right.name) }
    }
}

/**
 * A station counts as new only when its createdAt parsed (greater than 0), is not in the future,
 * and is strictly less than seven days old. Example: created three days ago gives true; created
 * exactly seven days ago gives false.
 */
fun isNewRadio(station: RadioStation, nowEpochMillis: Long = System.currentTimeMillis()): Boolean {
    val createdAt = parseCreatedAt(station.createdAt)
    return createdAt > 0 && createdAt <= nowEpochMillis && nowEpochMillis - createdAt < NEW_RADIO_WINDOW_MS
}

/**
 * Needs an ISO-8601 timestamp with an offset. A null value or any parse failure yields 0, which
 * callers treat as unknown or oldest.
 */
private fun parseCreatedAt(value: String?): Long = if (value == null) 0L else runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrDefault(0L)

/**
 * NFD splits accented letters into a base letter plus combining marks, the regex strips the marks,
 * and the result is lowercased with pt-BR rules. Example: "Ação" becomes "acao".
 */
fun String.normalizedForSearch(): String = Normalizer.normalize(this, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "").lowercase(Locale.forLanguageTag("pt-BR"))

class MainScreenViewModel(
    private val repository: RadioRepository,
    private val topSongsRepository: TopSongsRepository,
    private val appUpdateRepository: AppUpdateRepository,
    private val playbackController: PlaybackController,
    private val equalizerRepository: EqualizerRepository,
    private val bluetoothAutomationRepository: BluetoothAutomationRepository,
    private val recordingController: RecordingController,
    private val recordingLibraryRepository: RecordingLibraryRepository,
    private val recordingScheduleRepository: RecordingScheduleRepository,
    private val scheduleCoordinator: ScheduleCoordinator,
    private val telemetryRepository: TelemetryRepository,
    private val dialRepository: DialRepository,
) : ViewModel() {
    private val query = MutableStateFlow("")
    private val sort = MutableStateFlow(RadioSort.NAME)
    private val type = MutableStateFlow(RadioTypeFilter.ALL)
    private val section = MutableStateFlow(MainSection.RADIOS)
    // Read once at construction; only refreshExactAlarmPermission updates it, so a permission
    // change made in system settings shows up only after that call.
    private val canScheduleExactAlarms = MutableStateFlow(scheduleCoordinator.canScheduleExactAlarms)
    private val scheduleMessage = MutableStateFlow<String?>(null)
    private val recordingsMessage = MutableStateFlow<String?>(null)
    // Guards editRecording against starting a second edit and is also exposed in the UI state.
    private val recordingsEditing = MutableStateFlow(false)

    // Packing the four filter inputs into one value keeps the first combine at five flows, the
    // largest typed overload kotlinx provides.
    private val filters = combine(query, sort, type, section) { value, selectedSort, selectedType, visibleSection ->
        buildLibraryFilters(value, selectedSort, selectedType, visibleSection)
    }

    // Nothing is emitted until every upstream flow has produced a value; until then subscribers
    // see initialValue. Step order matters: applyTopSongs must run after baseUiState because it
    // overrides isRefreshing for the TOP_SONGS section. WhileSubscribed(5_000) keeps the upstream
    // collection alive for five seconds after the last subscriber leaves.
    val uiState: StateFlow<MainScreenUiState> = combine(
        repository.state,
        filters,
        playbackController.state,
        recordingController.state,
        recordingLibraryRepository.state,
    ) { catalogState, libraryFilters, playbackState, recordingState, libraryState ->
        baseUiState(catalogState, libraryFilters, playbackState, recordingState, libraryState)
    }.combine(topSongsRepository.state) { uiState, topSongsState ->
        applyTopSongs(uiState, topSongsState)
    }.combine(recordingScheduleRepository.state) { uiState, scheduleState ->
        applySchedules(uiState, scheduleState)
    }.combine(canScheduleExactAlarms) { uiState, canExactAlarms ->
        uiState.copy(canScheduleExactAlarms = canExactAlarms)
    }.combine(scheduleMessage) { uiState, message ->
        uiState.copy(scheduleMessage = message)
    }.combine(recordingsMessage) { uiState, message ->
        uiState.copy(recordingsMessage = message)
    }.combine(recordingsEditing) { uiState, isEditing ->
        uiState.copy(recordingsEditing = isEditing)
    }.combine(appUpdateRepository.state) { uiState, updateState ->
        uiState.copy(appUpdate = updateState)
    }.combine(equalizerRepository.state) { uiState, equalizerState ->
        uiState.copy(equalizer = equalizerState)
    }.combine(bluetoothAutomationRepository.state) { uiState, bluetoothState ->
        uiState.copy(bluetoothAutomation = bluetoothState)
    }.combine(playbackController.navigationState) { uiState, navigationState ->
        applyNavigationMode(uiState, navigationState)
    }.combine(dialRepository.state) { uiState, dialState ->
        applyDialSettings(uiState, dialState)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = MainScreenUiState(dial = dialRepository.state.value),
    )

    init {
        viewModelScope.launch {
            // Catalog and recording library load in separate coroutines, so one slow load does not
            // hold up the other.
            repository.initialize()
        }
        viewModelScope.launch {
            recordingLibraryRepository.initialize()
        }
        viewModelScope.launch {
            // Checks right away and then every six hours. The loop ends only when viewModelScope
            // is cancelled, at the delay or inside check.
            while (true) {
                appUpdateRepository.check()
                delay(APP_UPDATE_CHECK_INTERVAL_MS)
            }
        }
        // Reloads the recordings list once a recording finishes.
        viewModelScope.launch { collectRecordingRefresh() }
    }

    fun setQuery(value: String) {
        query.value = value
    }

    fun setSort(value: RadioSort) {
        sort.value = value
    }

    fun setTypeFilter(value: RadioTypeFilter) {
        type.value = value
    }

    // Recordings are refreshed each time their section is selected. Top songs are initialized when
    // their section is opened, not at startup.
    fun setSection(value: MainSection) {
        section.value = value
        if (value == MainSection.RECORDINGS) {
            viewModelScope.launch { recordingLibraryRepository.refresh() }
        }
        if (value == MainSection.TOP_SONGS) {
            viewModelScope.launch { topSongsRepository.initialize() }
        }
    }

    // Re-reads the exact-alarm permission, for example on return from system settings. When it is
    // granted, every stored schedule is rescheduled.
    fun refreshExactAlarmPermission() {
        canScheduleExactAlarms.value = scheduleCoordinator.canScheduleExactAlarms
        if (canScheduleExactAlarms.value) {
            scheduleCoordinator.rescheduleAll()
        }
    }

    // Checks run in order: permission, at least one day, and a start different from the end. The
    // first failing check sets a message and returns without creating anything. A start later than
    // the end is not rejected here.
    fun createSchedule(station: RadioStation, startMinute: Int, endMinute: Int, daysOfWeek: Set<Int>) {
        if (!canScheduleExactAlarms.value) {
            scheduleMessage.value =
                "Permita alarmes e lembretes para programar a gravação no horário escolhido."
            return
        }
        if (daysOfWeek.isEmpty()) {
            scheduleMessage.value = "Escolha pelo menos um dia da semana."
            return
        }
        if (startMinute == endMinute) {
            scheduleMessage.value = "Escolha um horário de fim diferente do início."
            return
        }
        val created = scheduleCoordinator.create(
            station,
            startMinute,
            endMinute,
            daysOfWeek,
        )
        // The coordinator's boolean result becomes either a success or a failure message.
        scheduleMessage.value = if (created) {
            "Gravação programada para ${station.name}."
        } else {
            "O Android não permitiu agendar neste momento. Confira a permissão de alarmes."
        }
    }

    fun updateSchedule(schedule: RecordingSchedule) {
        // Saving a disabled schedule needs no permission; only an enabled one does.
        if (!canScheduleExactAlarms.value && schedule.enabled) {
            scheduleMessage.value = "Permita alarmes e lembretes antes de ativar este agendamento."
            return
        }
        val updated = scheduleCoordinator.update(schedule)
        scheduleMessage.value = if (updated) {
            "Agendamento atualizado."
        } else {
            "O Android não permitiu agendar neste momento."
        }
    }

    fun setScheduleEnabled(scheduleId: String, enabled: Boolean) {
        if (enabled && !canScheduleExactAlarms.value) {
            scheduleMessage.value = "Permita alarmes e lembretes antes de ativar este agendamento."
            return
        }
        val updated = scheduleCoordinator.setEnabled(scheduleId, enabled)
        // Only failure produces a message; a successful toggle stays silent.
        if (!updated) {
            scheduleMessage.value = "O Android não permitiu ativar este agendamento."
        }
    }

    fun deleteSchedule(scheduleId: String) {
        scheduleCoordinator.delete(scheduleId)
        // The removal message is shown without checking any result from delete.
        scheduleMessage.value = "Agendamento removido."
    }

    fun clearScheduleMessage() {
        scheduleMessage.value = null
    }

    fun clearRecordingsMessage() {
        recordingsMessage.value = null
    }

    fun renameRecording(recording: RecordingItem, title: String) {
        editRecording("Gravação renomeada.") {
            recordingLibraryRepository.rename(recording, title)
        }
    }

    fun deleteRecording(recording: RecordingItem) {
        editRecording("Gravação excluída.") {
            // Playback of this recording is stopped before its deletion.
            playbackController.stopIfPlaying(recording)
            recordingLibraryRepository.delete(recording)
        }
    }

    fun trimRecording(recording: RecordingItem, startMs: Long, endMs: Long) {
        editRecording("Recorte salvo como uma nova gravação.") {
            recordingLibraryRepository.trim(recording, startMs, endMs)
        }
    }

    // A request made while an edit is running is dropped with no message.
    private fun editRecording(successMessage: String, operation: suspend () -> Unit) {
        if (recordingsEditing.value) return
        viewModelScope.launch {
            recordingsEditing.value = true
            // runCatching catches any Throwable, so the editing flag is cleared on both success
            // and failure. A failure shows the exception's message, or the fallback text when the
            // message is null.
            val result = runCatching { operation() }
            if (result.isSuccess) recordingsMessage.value = successMessage
            result.exceptionOrNull()?.let { error ->
                recordingsMessage.value = error.message ?: "Não foi possível editar esta gravação."
            }
            recordingsEditing.value = false
        }
    }

    fun toggleFavorite(id: String) {
        repository.toggleFavorite(id)
    }

    fun play(station: RadioStation) {
        // The dial remembers the station only while it is active. Telemetry records the selection
        // before playback starts.
        if (dialRepository.state.value.active) {
            dialRepository.remember(station)
        }
        telemetryRepository.recordSelection(station.id)
        playbackController.play(station)
    }

    fun play(recording: RecordingItem) {
        // Choosing the recording that is already loaded toggles pause rather than restarting it.
        if (playbackController.state.value.recordingId == recording.id) {
            playbackController.togglePlayPause()
        } else {
            playbackController.play(recording)
        }
    }

    fun togglePlayPause() {
        playbackController.togglePlayPause()
    }

    fun setDialActive(active: Boolean) {
        if (active) {
            // Seeds the dial memory with the playing radio by matching its id against the catalog.
            // If nothing matches, only the active flag changes.
            val currentStation = repository.state.value.stations
                .firstOrNull { it.id == playbackController.state.value.radioId }
            if (currentStation != null) dialRepository.remember(currentStation)
        }
        dialRepository.setActive(active)
    }

    fun setDialBand(band: DialBand) {
        dialRepository.setBand(band)
        // After a band change, plays whatever station the dial resolves to, starting playback even
        // if it was stopped.
        selectedDialStation(repository.state.value.stations, dialRepository.state.value)
            ?.let(::play)
    }

    fun setDialPoint(point: DialPoint, label: String) {
        val stations = repository.state.value.stations
        // The station is captured before the point changes, so the next pick can keep the same
        // frequency key under the new settings.
        val previousStation = selectedDialStation(stations, dialRepository.state.value)
        dialRepository.setPoint(point, label)

        val currentSettings = dialRepository.state.value
        // First tries a candidate at the previous station's frequency key; if there is none, or
        // there was no previous station, it falls back to the dial's own selection.
        val nextStation = previousStation
            ?.let { station -> dialCandidates(stations, currentSettings, frequencyKey(station)).firstOrNull() }
            ?: selectedDialStation(stations, currentSettings)
        if (nextStation != null) {
            dialRepository.remember(nextStation)
            // The choice is always remembered, but playback switches only if something is already
            // playing.
            if (playbackController.state.value.isPlaying) play(nextStation)
        }
    }

    fun setDialKeepScreenOn(value: Boolean) {
        dialRepository.setKeepScreenOn(value)
    }

    fun setDialAppearance(value: DialAppearance) {
        dialRepository.setAppearance(value)
    }

    fun setDialLogoStyle(value: DialLogoStyle) {
        dialRepository.setLogoStyle(value)
    }

    fun setEqualizerEnabled(enabled: Boolean) {
        equalizerRepository.setEnabled(enabled)
    }

    fun setEqualizerGain(band: Int, gainDb: Int) {
        equalizerRepository.setGain(band, gainDb)
    }

    fun resetEqualizer() {
        equalizerRepository.reset()
    }

    fun refreshBluetoothDevices() {
        bluetoothAutomationRepository.refreshDevices()
    }

    fun setBluetoothAutomationEnabled(enabled: Boolean) {
        bluetoothAutomationRepository.setEnabled(enabled)
    }

    fun saveBluetoothProfile(
        device: BluetoothDeviceOption,
        station: RadioStation,
        mode: RadioNavigationMode,
        enabled: Boolean,
    ) {
        bluetoothAutomationRepository.saveProfile(device, station, mode, enabled)
    }

    fun nextRadio() {
        playbackController.next()
    }

    fun previousRadio() {
        playbackController.previous()
    }

    fun setNavigationMode(mode: RadioNavigationMode) {
        playbackController.setNavigationMode(mode)
    }

    fun removeBluetoothProfile(deviceAddress: String) {
        bluetoothAutomationRepository.removeProfile(deviceAddress)
    }

    fun clearBluetoothMessage() {
        bluetoothAutomationRepository.clearMessage()
    }

    fun stopPlayback() {
        playbackController.stop()
    }

    fun startRecording() {
        // Recording always uses the current radio. If its id matches no catalog station, the error
        // goes through recordingController and nothing starts.
        val currentRadioId = playbackController.state.value.radioId
        val station = repository.state.value.stations.firstOrNull { it.id == currentRadioId }
            ?: run {
                recordingController.onError("Escolha uma rádio antes de iniciar a gravação.")
                return
            }
        recordingController.start(station)
    }

    fun stopRecording() {
        recordingController.stop()
    }

    fun clearRecordingMessage() {
        recordingController.clearMessage()
    }

    fun downloadAppUpdate() {
        // download is a suspend call, so it runs in viewModelScope and is cancelled with it.
        viewModelScope.launch { appUpdateRepository.download() }
    }

    fun dismissAppUpdate() {
        appUpdateRepository.dismiss()
    }

    fun reportRecordingError(message: String) {
        recordingController.onError(message)
    }

    fun refresh() {
        // Each section refreshes its own source. Recordings and top songs skip while a refresh is
        // running, and top songs initialize instead when not yet initialized. Schedules re-read
        // the alarm permission, and radios and favorites reload the catalog.
        when (section.value) {
            MainSection.RECORDINGS -> if (!recordingLibraryRepository.state.value.refreshing) {
                viewModelScope.launch { recordingLibraryRepository.refresh() }
            }
            MainSection.TOP_SONGS -> {
                if (topSongsRepository.state.value.initialized && !topSongsRepository.state.value.refreshing) {
                    viewModelScope.launch { topSongsRepository.refresh() }
                } else if (!topSongsRepository.state.value.initialized) {
                    viewModelScope.launch { topSongsRepository.initialize() }
                }
            }
            MainSection.SCHEDULES -> refreshExactAlarmPermission()
            else -> refreshCatalog()
        }
    }

    /**
     * Reloads the station catalog whatever the section, as the dial's "Sincronizar rádios" does;
     * skipped while a refresh is already running.
     */
    fun refreshCatalog() {
        if (!repository.state.value.refreshing) viewModelScope.launch { repository.refresh() }
    }

    // distinctUntilChangedBy status passes on only status transitions, so updates that keep the
    // same status do not reload the library. Each entry into COMPLETED triggers exactly one
    // refresh.
    private suspend fun collectRecordingRefresh() {
      recordingController.state
        .distinctUntilChangedBy(RecordingState::status)
        .collect { state ->
          if (state.status == RecordingStatus.COMPLETED) {
            recordingLibraryRepository.refresh()
          }
        }
    }
}

private data class LibraryFilters(
    val query: String,
    val sort: RadioSort,
    val type: RadioTypeFilter,
    val section: MainSection,
)

private fun buildLibraryFilters(
  query: String,
  sort: RadioSort,
  type: RadioTypeFilter,
  section: MainSection
): LibraryFilters = LibraryFilters(
  query = query,
  sort = sort,
  type = type,
  section = section
)

private fun baseUiState(
  state: RadioCatalogState,
  filters: LibraryFilters,
  playbackState: PlaybackState,
  recordingState: RecordingState,
  libraryState: RecordingLibraryState
): MainScreenUiState {
  /**
   * The favorites section is only the favoritesOnly filter applied to the same list; every other
   * section uses the unrestricted filtered list.
   */
  val favoritesOnly = filters.section == MainSection.FAVORITES
  val visibleStations = filterAndSortStations(
    stations = state.stations,
    query = filters.query,
    sort = filters.sort,
    type = filters.type,
    favoritesOnly = favoritesOnly
  )

  /**
   * totalCount and favoriteCount come from the unfiltered catalog. isLoading stays true until the
   * catalog reports initialized.
   */
  return MainScreenUiState(
    allStations = state.stations,
    stations = visibleStations,
    totalCount = state.stations.size,
    favoriteCount = state.stations.count { it.favorite },
    query = filters.query,
    sort = filters.sort,
    typeFilter = filters.type,
    favoritesOnly = favoritesOnly,
    section = filters.section,
    isLoading = !state.initialized,
    isRefreshing = if (filters.section == MainSection.RECORDINGS) {
      libraryState.refreshing
    } else {
      state.refreshing
    },
    loadedFromCache = state.loadedFromCache,
    errorMessage = state.errorMessage,
    apiVersion = state.apiVersion,
    playback = playbackState,
    recording = recordingState,
    recordings = libraryState.items,
    recordingsInitialized = libraryState.initialized,
    recordingsErrorMessage = libraryState.errorMessage
  )
}

/** Mescla o estado das top songs na UI atual (sem resetar busca/filtros). */
private fun applyTopSongs(
  state: MainScreenUiState,
  topSongsState: TopSongsState
): MainScreenUiState {
  return state.copy(
    topSongs = topSongsState.snapshot,
    topSongsInitialized = topSongsState.initialized,
    topSongsLoadedFromCache = topSongsState.loadedFromCache,
    topSongsErrorMessage = topSongsState.errorMessage,
    isRefreshing = when (state.section) {
      // Only TOP_SONGS takes the top-songs flag. RECORDINGS and every other section keep the value
      // baseUiState computed.
      MainSection.TOP_SONGS -> topSongsState.refreshing
      MainSection.RECORDINGS -> state.isRefreshing
      else -> state.isRefreshing
    }
  )
}

/**
 * Replaces only schedules and keeps every other field of state.
 */
private fun applySchedules(
  state: MainScreenUiState,
  scheduleState: RecordingScheduleState
): MainScreenUiState =
  state.copy(schedules = scheduleState.schedules)

private fun applyDialSettings(
  state: MainScreenUiState,
  settings: DialSettings
): MainScreenUiState = state.copy(dial = settings)

/**
 * Only the mode is copied from the navigation settings; the rest of that object is not used here.
 */
private fun applyNavigationMode(
  state: MainScreenUiState,
  navigation: RadioNavigationSettings
): MainScreenUiState =
  state.copy(navigationMode = navigation.mode)
