/*
 * Draws one recording row as a RecordingCard from the item at the given index and the shared
 * playback state. A tap plays the recording, but rename, trim and delete only store the item in
 * the matching MutableState, so acting on those requests is left to whatever reads that state.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import br.com.drabemex.app.recording.RecordingItem

internal class RecordingLibraryItemContent(
    private val items: List<RecordingItem>,
    private val state: MainScreenUiState,
    private val onPlayRecording: (RecordingItem) -> Unit,
    private val renameTarget: MutableState<RecordingItem?>,
    private val trimTarget: MutableState<RecordingItem?>,
    private val deleteTarget: MutableState<RecordingItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val isActiveRecording = state.playback.recordingId == item.id
        // Active means the playback recording id matches; playing also needs isPlaying, so a
        // paused current recording is active but not playing.
        val isPlayingRecording =
            state.playback.recordingId == item.id && state.playback.isPlaying
        // Edit actions are disabled while state.recordingsEditing is true.
        RecordingCard(
            item = item,
            isActive = isActiveRecording,
            isPlaying = isPlayingRecording,
            onClick = { onPlayRecording(item) },
            canEdit = !state.recordingsEditing,
            onRename = { renameTarget.value = item },
            onTrim = { trimTarget.value = item },
            onDelete = { deleteTarget.value = item },
        )
    }
}
