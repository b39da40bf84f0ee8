package br.com.drabemex.app.ui.main

import br.com.drabemex.app.dial.DialSettings

/**
 * Stores the whole settings object, unlike applyNavigationMode, which keeps one field.
 */
private fun applyDialSettings(
  state: MainScreenUiState,
  settings: DialSettings
): MainScreenUiState = state.copy(dialSettings = settings)
