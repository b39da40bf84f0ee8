/*
 * Radio catalog contract: observable state, initialization, refresh and toggling favorites by id.
 */
package br.com.drabemex.app.data

import kotlinx.coroutines.flow.StateFlow

interface RadioRepository {
    val state: StateFlow<RadioCatalogState>
    
    suspend fun initialize()
    
    suspend fun refresh()
    
    fun toggleFavorite(id: String)
}
