package br.com.drabemex.app.ui.main

import br.com.drabemex.app.schedule.RecordingScheduleState

/**
 * Replaces only recordingSchedules and keeps every other field of state.
 */
private fun applySchedules(
  state: MainScreenUiState,
  scheduleState: RecordingScheduleState
): MainScreenUiState =
  state.copy(recordingSchedules = scheduleState.schedules)
