/*
 * Immutable snapshot of a recording's status, source radio, schedule, start time, bytes written
 * and output file.
 */
package br.com.drabemex.app.recording

data class RecordingState(
    val status: RecordingStatus = RecordingStatus.IDLE,
    val radioId: String? = null,
    val radioName: String? = null,
    val scheduleId: String? = null,
    val startedAt: Long? = null,
    val bytesWritten: Long = 0L,
    val fileName: String? = null,
    val contentUri: String? = null,
    val message: String? = null
) {
    /**
     * True only while a recording is starting, running or stopping; IDLE, COMPLETED and ERROR
     * count as inactive.
     */
    val isActive: Boolean
        get() = status == RecordingStatus.STARTING || status == RecordingStatus.RECORDING || status == RecordingStatus.STOPPING
}
