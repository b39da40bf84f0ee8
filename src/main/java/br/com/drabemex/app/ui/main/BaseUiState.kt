package br.com.drabemex.app.ui.main

import br.com.drabemex.app.data.RadioCatalogState
import br.com.drabemex.app.playback.PlaybackState
import br.com.drabemex.app.recording.RecordingLibraryState
import br.com.drabemex.app.recording.RecordingState

private fun baseUiState(
  state: RadioCatalogState,
  filters: LibraryFilters,
  playbackState: PlaybackState,
  recordingState: RecordingState,
  libraryState: RecordingLibraryState
): MainScreenUiState {
  val favoritesOnly = filters.section == MainSection.FAVORITES
  val visibleStations = filterAndSortStations(
    stations = state.stations,
    query = filters.query,
    sort = filters.sort,
    typeFilter = filters.type,
    favoritesOnly = favoritesOnly
  )

  // Counts and stations cover the full catalog. Only visibleStations reflects query, type, sort
  // and the favorites section.
  return MainScreenUiState(
    stations = state.stations,
    visibleStations = visibleStations,
    totalCount = state.stations.size,
    favoriteCount = state.stations.count { it.favorite },
    query = filters.query,
    sort = filters.sort,
    typeFilter = filters.type,
    favoritesOnly = favoritesOnly,
    section = filters.section,
    isLoading = !state.initialized,
    isRefreshing = if (filters.section == MainSection.RECORDINGS) {
      // The recordings section shows the library's refresh state, and every other section shows
      // the catalog's.
      libraryState.refreshing
    } else {
      state.refreshing
    },
    loadedFromCache = state.loadedFromCache,
    catalogErrorMessage = state.errorMessage,
    apiVersion = state.apiVersion,
    playbackState = playbackState,
    recordingState = recordingState,
    recordings = libraryState.items,
    recordingsInitialized = libraryState.initialized,
    recordingsErrorMessage = libraryState.errorMessage
  )
}
