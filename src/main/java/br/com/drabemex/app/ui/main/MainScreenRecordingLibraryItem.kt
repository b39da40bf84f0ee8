/*
 * Draws one recording as a RecordingCard, with its selection and play state taken from the shared
 * UI state. Rename, trim and delete act only by storing the recording in the caller's matching
 * MutableState. Each click overwrites any earlier target.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import br.com.drabemex.app.recording.RecordingItem

private class MainScreenRecordingLibraryItem(
    private val items: List<RecordingItem>,
    private val state: MainScreenUiState,
    private val onPlayRecording: (RecordingItem) -> Unit,
    private val renameTarget: MutableState<RecordingItem?>,
    private val trimTarget: MutableState<RecordingItem?>,
    private val deleteTarget: MutableState<RecordingItem?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie inside items, or items[index] throws.
        val recording = items[index]
        val isSelected = state.playback.recordingId == recording.id
        val isPlaying = state.playback.recordingId == recording.id && state.playback.isPlaying
        RecordingCard(
            item = recording,
            isActive = isSelected,
            isPlaying = isPlaying,
            onClick = remember(onPlayRecording, recording) { { onPlayRecording(recording) } },
            canEdit = !state.recordingsEditing,
            onRename = remember(recording) { { renameTarget.value = recording } },
            onTrim = remember(recording) { { trimTarget.value = recording } },
            onDelete = remember(recording) { { deleteTarget.value = recording } }
        )
    }
}
