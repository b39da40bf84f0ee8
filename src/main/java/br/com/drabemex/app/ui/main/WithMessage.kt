/*
 * Returns the screen state through copy, changing only the status message to the given text.
 */
package br.com.drabemex.app.ui.main

private fun withMessage(
  state: MainScreenUiState,
  message: String
): MainScreenUiState =
  state.copy(statusMessage = message)
