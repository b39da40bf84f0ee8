/*
 * Returns the screen state through copy, changing only the Shazam detecting flag to the passed
 * value.
 */
package br.com.drabemex.app.ui.main

private fun applyFlag(
  state: MainScreenUiState,
  detecting: Boolean
): MainScreenUiState =
  state.copy(shazamDetecting = detecting)
