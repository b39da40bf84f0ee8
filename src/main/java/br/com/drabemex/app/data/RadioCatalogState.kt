/*
 * Immutable radio catalog snapshot: stations, API metadata, last sync time, loading flags and
 * error message.
 */
package br.com.drabemex.app.data

data class RadioCatalogState(
    val stations: List<RadioStation> = emptyList(),
    val apiVersion: Int? = null,
    val apiUpdatedAt: String? = null,
    val lastSuccessfulSync: Long? = null,
    val initialized: Boolean = false,
    val refreshing: Boolean = false,
    val loadedFromCache: Boolean = false,
    val errorMessage: String? = null,
)
