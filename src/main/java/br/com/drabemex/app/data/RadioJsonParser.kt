/*
 * Converts catalog JSON to and from RadioApiResponse with one shared Json instance that ignores
 * unknown keys and leaves null fields out.
 */
package br.com.drabemex.app.data

import kotlinx.serialization.json.Json

object RadioJsonParser {
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    
    fun decode(payload: String): RadioApiResponse = json.decodeFromString(RadioApiResponse.serializer(), payload)
    
    fun encode(response: RadioApiResponse): String = json.encodeToString(RadioApiResponse.serializer(), response)
}
