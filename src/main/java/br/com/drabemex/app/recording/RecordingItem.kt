/*
 * Describes one saved recording by its location, names, timing, size and format.
 */
package br.com.drabemex.app.recording

import android.net.Uri

data class RecordingItem(
    val id: String,
    val uri: Uri,
    val displayName: String,
    val radioName: String,
    val recordedAt: Long,
    val durationMs: Long,
    val sizeBytes: Long,
    val mimeType: String,
    val formatLabel: String
)
