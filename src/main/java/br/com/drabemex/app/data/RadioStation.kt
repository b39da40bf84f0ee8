/*
 * Holds one radio station's catalog details, stream address and favorite flag, and derives a
 * display location from its place fields.
 */
package br.com.drabemex.app.data

data class RadioStation(
    val id: String,
    val name: String,
    val city: String?,
    val state: String?,
    val region: String?,
    val country: String?,
    val broadcastType: String?,
    val frequency: Double?,
    val frequencyUnit: String?,
    val dialLabel: String,
    val latitude: Double?,
    val longitude: Double?,
    val genres: List<String>,
    val logoUrl: String?,
    val websiteUrl: String?,
    val streamUrl: String,
    val metadataAvailable: Boolean,
    val createdAt: String?,
    val updatedAt: String?,
    val favorite: Boolean,
) {
    /**
     * Joins non-blank city and state with " · ", e.g. "Recife · PE"; if both are null or blank,
     * uses region, then country, then "Top Radios".
     */
    val locationLabel: String
        get() = listOfNotNull(city?.takeIf { it.isNotBlank() }, state?.takeIf { it.isNotBlank() })
            .joinToString(" · ")
            .ifBlank { region ?: country ?: "Top Radios" }
}
