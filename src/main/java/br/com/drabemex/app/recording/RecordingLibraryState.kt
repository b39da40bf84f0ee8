/*
 * Holds the library's recording list together with its loading flags and error text.
 */
package br.com.drabemex.app.recording

data class RecordingLibraryState(
    val items: List<RecordingItem> = emptyList(),
    val initialized: Boolean = false,
    val refreshing: Boolean = false,
    val errorMessage: String? = null
)
