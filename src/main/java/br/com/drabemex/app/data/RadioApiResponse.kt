/*
 * Serializable radio catalog payload: version, update time, count and items.
 */
package br.com.drabemex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RadioApiResponse(
    val version: Int,
    val updatedAt: String,
    val count: Int,
    val items: List<RadioApiItem>,
)
