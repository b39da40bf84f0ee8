package br.com.drabemex.app.ui.main

import br.com.drabemex.app.recording.RecordingState
import br.com.drabemex.app.recording.RecordingStatus
import kotlinx.coroutines.flow.distinctUntilChangedBy

private suspend fun MainScreenViewModel.collectRecordingRefresh() {
  // Only status changes pass through, so the library refreshes once each time recording becomes
  // COMPLETED.
  recordingController.state
    .distinctUntilChangedBy(RecordingState::status)
    .collect { state ->
      if (state.status == RecordingStatus.COMPLETED) {
        recordingLibraryRepository.refresh()
      }
    }
}
