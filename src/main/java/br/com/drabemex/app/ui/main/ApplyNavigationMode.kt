package br.com.drabemex.app.ui.main

import br.com.drabemex.app.playback.RadioNavigationSettings

/**
 * Copies only navigation.mode into state; nothing else from navigation is read.
 */
private fun applyNavigationMode(
  state: MainScreenUiState,
  navigation: RadioNavigationSettings
): MainScreenUiState =
  state.copy(radioNavigationMode = navigation.mode)
