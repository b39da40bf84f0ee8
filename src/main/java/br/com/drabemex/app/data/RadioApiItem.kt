/*
 * Holds one radio station record for kotlinx.serialization, where only id, name and streamUrl must
 * be present and every other field falls back to null, an empty genre list or false.
 */
package br.com.drabemex.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding input that lacks id, name or streamUrl throws a serialization exception, because those
 * three properties have no default value.
 */
@Serializable
data class RadioApiItem(
    val id: String,
    val name: String,
    val city: String? = null,
    val state: String? = null,
    val region: String? = null,
    val country: String? = null,
    val broadcastType: String? = null,
    val frequency: Double? = null,
    val frequencyUnit: String? = null,
    val dialLabel: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationPrecision: String? = null,
    val genres: List<String> = emptyList(),
    val logoUrl: String? = null,
    val websiteUrl: String? = null,
    val streamUrl: String,
    val playerEnabled: Boolean = false,
    val metadataStatus: String? = null,
    val streamSecurity: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
