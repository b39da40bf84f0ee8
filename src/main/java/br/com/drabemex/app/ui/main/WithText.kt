/*
 * Returns the screen state through copy, setting the Shazam error message rather than the status
 * message.
 */
package br.com.drabemex.app.ui.main

private fun withText(
  state: MainScreenUiState,
  message: String
): MainScreenUiState =
  state.copy(shazamErrorMessage = message)
