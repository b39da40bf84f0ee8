package br.com.drabemex.app.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.com.drabemex.app.bluetooth.BluetoothAutomationRepository
import br.com.drabemex.app.bluetooth.BluetoothDeviceOption
import br.com.drabemex.app.data.RadioRepository
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.dial.DialAppearance
import br.com.drabemex.app.dial.DialBand
import br.com.drabemex.app.dial.DialPoint
import br.com.drabemex.app.dial.DialRepository
import br.com.drabemex.app.dial.dialCandidates
import br.com.drabemex.app.dial.frequencyKey
import br.com.drabemex.app.dial.selectedDialStation
import br.com.drabemex.app.playback.EqualizerRepository
import br.com.drabemex.app.playback.PlaybackController
import br.com.drabemex.app.playback.RadioNavigationMode
import br.com.drabemex.app.recording.RecordingController
import br.com.drabemex.app.recording.RecordingItem
import br.com.drabemex.app.recording.RecordingLibraryRepository
import br.com.drabemex.app.schedule.RecordingSchedule
import br.com.drabemex.app.schedule.RecordingScheduleRepository
import br.com.drabemex.app.schedule.ScheduleCoordinator
import br.com.drabemex.app.telemetry.TelemetryRepository
import br.com.drabemex.app.topsongs.TopSongsRepository
import br.com.drabemex.app.update.AppUpdateRepository

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainScreenViewModel internal constructor(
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
    /**
     * Read once at construction. It changes only through refreshExactAlarmPermission, so that must
     * run after the user may have changed the permission.
     */
    private val canScheduleExactAlarms = MutableStateFlow(scheduleCoordinator.canScheduleExactAlarms)
    private val scheduleMessage = MutableStateFlow<String?>(null)
    private val recordingsMessage = MutableStateFlow<String?>(null)
    private val recordingsEditing = MutableStateFlow(false)

    private val filters = combine(query, sort, type, section) { value, selectedSort, selectedType, visibleSection ->
        LibraryFilters(value, selectedSort, selectedType, visibleSection)
    }

    /**
     * Only the section is read from filters; query, sort and type filter shown to the UI come from
     * the repository state.
     */
    private val baseUiState = combine(
        repository.state,
        filters,
        playbackController.state,
        recordingController.state,
        recordingLibraryRepository.state,
    ) { baseState, libraryFilters, playbackState, recordingState, recordingsState ->
        MainScreenUiState(
            selectedSection = libraryFilters.section,
            isRefreshing = baseState.refreshing,
            errorMessage = baseState.error,
            query = baseState.query,
            sort = baseState.sort,
            typeFilter = baseState.typeFilter,
            isFirstRun = baseState.isFirstRun,
            refreshedAt = baseState.refreshedAt,
            recordingsRefreshing = recordingsState.refreshing,
            recordingsError = recordingsState.error,
            isRecording = recordingState.isRecording,
            currentRecordingTitle = recordingState.stationName,
            recordingStartedAt = recordingState.startedAt,
            recordingBytesWritten = recordingState.bytesWritten,
            libraryRadios = baseState.stations,
            favoriteRadios = baseState.favorites,
            favoriteRadioIds = baseState.favoriteIds,
            playback = playbackState,
        )
    }

    /**
     * WhileSubscribed(5_000) keeps the upstream flows collected for 5 s after the last collector
     * leaves, so a brief gap such as a configuration change does not restart them.
     */
    val uiState: StateFlow<MainScreenUiState> = combine(
        baseUiState,
        topSongsRepository.state,
    ) { uiState, topSongsState ->
        uiState.copy(
            topSongs = topSongsState.records,
            topSongsLoading = topSongsState.loading,
            topSongsRefreshing = topSongsState.refreshing,
            topSongsInitialized = topSongsState.initialized,
            topSongsUpdatedAt = topSongsState.updatedAt,
            topSongsThumbnailUrls = topSongsState.thumbnailUrls,
            topSongsError = topSongsState.error,
        )
    }.combine(recordingScheduleRepository.state) { uiState, schedules ->
        uiState.copy(schedules = schedules)
    }.combine(canScheduleExactAlarms) { uiState, canExactAlarms ->
        uiState.copy(canScheduleExactAlarms = canExactAlarms)
    }.combine(scheduleMessage) { uiState, message ->
        uiState.copy(scheduleMessage = message)
    }.combine(recordingsMessage) { uiState, message ->
        uiState.copy(recordingsMessage = message)
    }.combine(recordingsEditing) { uiState, isEditing ->
        uiState.copy(isRecordingMutationInProgress = isEditing)
    }.combine(appUpdateRepository.state) { uiState, updateState ->
        uiState.copy(
            appUpdate = updateState.availableUpdate,
            isAppUpdateDownloading = updateState.downloading,
            appUpdateError = updateState.errorMessage,
        )
    }.combine(equalizerRepository.state) { uiState, equalizerState ->
        uiState.copy(equalizer = equalizerState)
    }.combine(bluetoothAutomationRepository.state) { uiState, bluetoothState ->
        uiState.copy(bluetoothAutomation = bluetoothState)
    }.combine(playbackController.navigationState) { uiState, navigationState ->
        uiState.copy(playbackNavigation = navigationState)
    }.combine(dialRepository.state) { uiState, dialState ->
        uiState.copy(dial = dialState)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = MainScreenUiState(dial = dialRepository.state.value),
    )

    init {
        viewModelScope.launch {
            repository.initialize()
        }
        viewModelScope.launch {
            recordingLibraryRepository.initialize()
        }
        viewModelScope.launch {
            // The check repeats every six hours until viewModelScope is cancelled.
            while (true) {
                appUpdateRepository.check()
                delay(APP_UPDATE_CHECK_INTERVAL_MS)
            }
        }
        // Reloads the recordings list once a recording finishes.
        viewModelScope.launch {
            // A StateFlow hands its current value to a new collector, so a non-recording start
            // also triggers one refresh here. distinctUntilChanged limits refreshes to true→false
            // transitions after that.
            recordingController.state
                .map { state -> state.isRecording }
                .distinctUntilChanged()
                .collect { isRecording ->
                    if (!isRecording) recordingLibraryRepository.refresh()
                }
        }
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

    fun setSection(value: MainSection) {
        section.value = value
        // Recordings reload on every visit to the section. Top songs are initialized lazily the
        // first time their section opens.
        if (value == MainSection.RECORDINGS) {
            viewModelScope.launch { recordingLibraryRepository.refresh() }
        }
        if (value == MainSection.TOP_SONGS) {
            viewModelScope.launch { topSongsRepository.initialize() }
        }
    }

    fun refreshExactAlarmPermission() {
        canScheduleExactAlarms.value = scheduleCoordinator.canScheduleExactAlarms
        // Existing schedules are rescheduled only when exact alarms are allowed.
        if (canScheduleExactAlarms.value) {
            scheduleCoordinator.rescheduleAll()
        }
    }

    /**
     * Checks run in order: permission, then at least one day, then a non-zero span. An end minute
     * earlier than the start minute is not rejected here.
     */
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
        scheduleMessage.value = if (created) {
            "Gravação programada para ${station.name}."
        } else {
            "O Android não permitiu agendar neste momento. Confira a permissão de alarmes."
        }
    }

    fun updateSchedule(schedule: RecordingSchedule) {
        // A disabled schedule can be saved without the exact-alarm permission. Only enabling one
        // needs it.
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
        // A successful toggle sets no message. Only a refusal is reported.
        if (!updated) {
            scheduleMessage.value = "O Android não permitiu ativar este agendamento."
        }
    }

    fun deleteSchedule(scheduleId: String) {
        scheduleCoordinator.delete(scheduleId)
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
            // Playback of this recording is stopped before the file is deleted.
            playbackController.stopIfPlaying(recording)
            recordingLibraryRepository.delete(recording)
        }
    }

    fun trimRecording(recording: RecordingItem, startMs: Long, endMs: Long) {
        editRecording("Recorte salvo como uma nova gravação.") {
            recordingLibraryRepository.trim(recording, startMs, endMs)
        }
    }

    /**
     * At most one edit runs at a time. A call made while recordingsEditing is true is dropped, not
     * queued.
     */
    private fun editRecording(successMessage: String, operation: suspend () -> Unit) {
        if (recordingsEditing.value) return
        viewModelScope.launch {
            recordingsEditing.value = true
            // Any thrown error becomes a message. Its own text is shown when present, otherwise
            // the generic one.
            val result = runCatching { operation() }
            if (result.isSuccess) recordingsMessage.value = successMessage
            result.exceptionOrNull()?.let { error ->
                recordingsMessage.value = error.message ?: "Não foi possível editar esta gravação."
            }
            // Reached after both success and failure, so the edit lock is always released.
            recordingsEditing.value = false
        }
    }

    fun toggleFavorite(id: String) {
        repository.toggleFavorite(id)
    }

    fun play(station: RadioStation) {
        // The dial remembers a station only while the dial is active.
        if (dialRepository.state.value.active) {
            dialRepository.remember(station)
        }
        telemetryRepository.recordSelection(station.id)
        playbackController.play(station)
    }

    fun play(recording: RecordingItem) {
        // Selecting the recording that is already loaded toggles play/pause instead of restarting
        // it.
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
            // The current radio is found by id in the loaded station list. If no match exists, the
            // dial keeps its previous memory.
            val currentStation = repository.state.value.stations
                .firstOrNull { it.id == playbackController.state.value.radioId }
            if (currentStation != null) dialRepository.remember(currentStation)
        }
        dialRepository.setActive(active)
    }

    fun setDialBand(band: DialBand) {
        dialRepository.setBand(band)
        // This starts playback of the band's selected station even when nothing was playing. A
        // point change (below) only switches stations while playing.
        selectedDialStation(repository.state.value.stations, dialRepository.state.value)
            ?.let(::play)
    }

    fun setDialPoint(point: DialPoint, label: String) {
        val stations = repository.state.value.stations
        // Read before setPoint, because setPoint changes the dial state the lookup depends on.
        val previousStation = selectedDialStation(stations, dialRepository.state.value)
        dialRepository.setPoint(point, label)

        val currentSettings = dialRepository.state.value
        // Prefers a station on the same frequency as before under the new point. Only when none
        // exists does it fall back to the dial's selection.
        val nextStation = previousStation
            ?.let { station -> dialCandidates(stations, currentSettings, frequencyKey(station)).firstOrNull() }
            ?: selectedDialStation(stations, currentSettings)
        if (nextStation != null) {
            dialRepository.remember(nextStation)
            // The new station is always remembered, but it is played only if playback was already
            // running.
            if (playbackController.state.value.isPlaying) play(nextStation)
        }
    }

    fun setDialKeepScreenOn(value: Boolean) {
        dialRepository.setKeepScreenOn(value)
    }

    fun setDialAppearance(value: DialAppearance) {
        dialRepository.setAppearance(value)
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
        val currentRadioId = playbackController.state.value.radioId
        // Recording needs the playing radio to be in the loaded station list. Otherwise the error
        // goes through recordingController and nothing starts.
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
        viewModelScope.launch { appUpdateRepository.download() }
    }

    fun dismissAppUpdate() {
        appUpdateRepository.dismiss()
    }

    fun reportRecordingError(message: String) {
        recordingController.onError(message)
    }

    fun refresh() {
        when (section.value) {
            // Skipped while a refresh is already running, so repeated pulls do not stack requests.
            MainSection.RECORDINGS -> if (!recordingLibraryRepository.state.value.refreshing) {
                viewModelScope.launch { recordingLibraryRepository.refresh() }
            }
            MainSection.TOP_SONGS -> {
                // Before top songs are initialized, a refresh performs the first load instead. A
                // refresh already in progress is not repeated.
                if (topSongsRepository.state.value.initialized && !topSongsRepository.state.value.refreshing) {
                    viewModelScope.launch { topSongsRepository.refresh() }
                } else if (!topSongsRepository.state.value.initialized) {
                    viewModelScope.launch { topSongsRepository.initialize() }
                }
            }
            // On the schedules section, a refresh re-reads the alarm permission rather than
            // reloading data.
            MainSection.SCHEDULES -> refreshExactAlarmPermission()
            else -> {
                if (!repository.state.value.refreshing) viewModelScope.launch { repository.refresh() }
            }
        }
    }

}

/**
 * 6 × 60 × 60 × 1000 = 21,600,000 ms, or six hours.
 */
private const val APP_UPDATE_CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L
