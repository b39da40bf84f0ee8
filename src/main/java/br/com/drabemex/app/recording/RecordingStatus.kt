/*
 * Lifecycle stages of a recording, from idle through recording to completed or error.
 */
package br.com.drabemex.app.recording

enum class RecordingStatus {
    IDLE,
    STARTING,
    RECORDING,
    STOPPING,
    COMPLETED,
    ERROR
}
