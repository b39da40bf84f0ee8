/*
 * Holds, as one immutable value, everything the main screen shows: station lists and their search,
 * sort and filter choices, the selected section, loading and error flags, top songs, app update,
 * playback, recording, recordings, schedules, equalizer and Bluetooth automation state. The
 * defaults give the starting state: loading already in progress, favorites navigation, the radios
 * section, empty lists and no messages.
 */
package br.com.drabemex.app.ui.main

import br.com.drabemex.app.bluetooth.BluetoothAutomationState
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.dial.DialSettings
import br.com.drabemex.app.playback.EqualizerSettings
import br.com.drabemex.app.playback.PlaybackState
import br.com.drabemex.app.playback.RadioNavigationMode
import br.com.drabemex.app.recording.RecordingItem
import br.com.drabemex.app.recording.RecordingState
import br.com.drabemex.app.schedule.RecordingSchedule
import br.com.drabemex.app.topsongs.TopSongsSnapshot
import br.com.drabemex.app.update.AppUpdateState

/**
 * As a data class it compares by value across every field, and a change is made by copying it with
 * the new fields set. totalCount and favoriteCount are plain stored fields, so nothing here keeps
 * them matched to allStations.
 */
data class MainScreenUiState(
    val dial: DialSettings = DialSettings(),
    val allStations: List<RadioStation> = emptyList(),
    val navigationMode: RadioNavigationMode = RadioNavigationMode.FAVORITES,
    val stations: List<RadioStation> = emptyList(),
    val totalCount: Int = 0,
    val favoriteCount: Int = 0,
    val query: String = "",
    val sort: RadioSort = RadioSort.NAME,
    val typeFilter: RadioTypeFilter = RadioTypeFilter.ALL,
    val favoritesOnly: Boolean = false,
    val section: MainSection = MainSection.RADIOS,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val loadedFromCache: Boolean = false,
    val errorMessage: String? = null,
    val apiVersion: Int? = null,
    val topSongs: TopSongsSnapshot? = null,
    val topSongsInitialized: Boolean = false,
    val topSongsLoadedFromCache: Boolean = false,
    val topSongsErrorMessage: String? = null,
    val appUpdate: AppUpdateState = AppUpdateState.Idle,
    val playback: PlaybackState = PlaybackState(),
    val recording: RecordingState = RecordingState(),
    val recordings: List<RecordingItem> = emptyList(),
    val recordingsInitialized: Boolean = false,
    val recordingsErrorMessage: String? = null,
    val recordingsMessage: String? = null,
    val recordingsEditing: Boolean = false,
    val schedules: List<RecordingSchedule> = emptyList(),
    val equalizer: EqualizerSettings = EqualizerSettings(),
    val bluetoothAutomation: BluetoothAutomationState = BluetoothAutomationState(),
    val canScheduleExactAlarms: Boolean = true,
    val scheduleMessage: String? = null,
)
