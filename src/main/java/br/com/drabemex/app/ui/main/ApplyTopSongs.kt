package br.com.drabemex.app.ui.main

import br.com.drabemex.app.topsongs.TopSongsState

/** Mescla o estado das top songs na UI atual (sem resetar busca/filtros). */
private fun applyTopSongs(
  state: MainScreenUiState,
  topSongsState: TopSongsState
): MainScreenUiState {
  val snapshot = topSongsState.snapshot
  return state.copy(
    topSongsSnapshot = snapshot,
    topSongsInitialized = topSongsState.initialized,
    topSongsLoadedFromCache = topSongsState.loadedFromCache,
    topSongsErrorMessage = topSongsState.errorMessage,
    isRefreshing = when (state.section) {
      // Only the top songs section takes its refresh flag from topSongsState. Every other section
      // keeps the incoming value.
      MainSection.TOP_SONGS -> topSongsState.refreshing
      MainSection.RECORDINGS -> state.isRefreshing
      else -> state.isRefreshing
    }
  )
}
