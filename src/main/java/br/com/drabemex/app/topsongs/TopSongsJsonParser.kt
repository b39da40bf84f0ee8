/*
 * Turns the ranking API's JSON into a TopSongsSnapshot, and writes and reads that same snapshot as
 * a local cache string. decodeApi walks the raw JSON tree. It drops unusable entries through
 * decodeItem and splits each name with splitArtistAndTitle. decodeCache relies on the generated
 * serializer and then applies its own rank and title filter. Both decode paths cap the list at
 * MAX_ITEMS and throw when no song survives.
 */
package br.com.drabemex.app.topsongs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** Decodifica o JSON do ranking e o cache local da aplicação. */
object TopSongsJsonParser {

    private const val MAX_ITEMS = 20

    private val json = Json {
        ignoreUnknownKeys = true
        // With this setting, null fields such as previousRank are left out of the encoded cache,
        // and absent nullable fields decode as null.
        explicitNulls = false
    }

    /** Decodifica a resposta da API de ranking. */
    fun decodeApi(payload: String, fetchedAt: Long): TopSongsSnapshot {
        val root = json.parseToJsonElement(payload).jsonObject
        val items = root["items"] as? JsonArray
            ?: error("O ranking não possui a lista de músicas.")

        // Filtering runs before take, so up to 20 usable songs are kept even when earlier entries
        // were dropped. The sequence stops reading items once 20 are collected.
        val songs = items
            .asSequence()
            .mapNotNull(::decodeItem)
            .take(MAX_ITEMS)
            .toList()
        require(songs.isNotEmpty()) { "O ranking não possui músicas utilizáveis." }

        return TopSongsSnapshot(
            label = root.string("label").orEmpty(),
            generatedAt = root.string("generated_at").orEmpty(),
            totalPlays = root.long("total_plays") ?: 0L,
            items = songs,
            fetchedAt = fetchedAt,
        )
    }

    /**
     * Decodifica o cache local. Chaves desconhecidas são ignoradas.
     */
    fun decodeCache(payload: String): TopSongsSnapshot {
        val snapshot = json.decodeFromString(TopSongsSnapshot.serializer(), payload)
        return snapshot.validated()
    }

    fun encodeCache(snapshot: TopSongsSnapshot): String {
        return json.encodeToString(TopSongsSnapshot.serializer(), snapshot)
    }

    private fun decodeItem(element: JsonElement): TopSong? {
        val obj = element as? JsonObject ?: return null
        val rank = obj.int("rank") ?: return null
        if (rank <= 0) return null

        // Because string returns any primitive's content, a numeric name such as 42 is accepted as
        // the text "42".
        val name = obj.string("name")?.trim().orEmpty()
        if (name.isEmpty()) return null

        val (artist, title) = splitArtistAndTitle(name)
        // Missing or non-numeric plays become 0. previousRank is read from history.d1 and stays
        // null when that object or key is absent.
        return TopSong(
            rank = rank,
            artist = artist,
            title = title,
            plays = obj.long("plays") ?: 0L,
            previousRank = (obj["history"] as? JsonObject)?.int("d1"),
        )
    }

    /**
     * Divide "Artista - Título" no primeiro separador (hífen ou travessão);
     * sem o separador tudo vira o título, sem artista.
     */
    internal fun splitArtistAndTitle(value: String): Pair<String, String> {
        // The hyphen form is tried first, so "A – B - C" gives artist "A – B" and title "C".
        for (separator in arrayOf(" - ", " – ")) {
            val index = value.indexOf(separator)
            if (index >= 0) {
                val artist = value.substring(0, index).trim()
                val title = value.substring(index + separator.length).trim()
                return artist to title
            }
        }
        return "" to value.trim()
    }

    private fun TopSongsSnapshot.validated(): TopSongsSnapshot {
        // The cache check only requires a non-blank title, so an entry with an empty artist still
        // passes.
        val valid = items.filter { it.rank > 0 && it.title.isNotBlank() }.take(MAX_ITEMS)
        require(valid.isNotEmpty()) { "Cache de ranking vazio." }
        return copy(items = valid)
    }

    /** Conteúdo primitivo da chave como texto; números também chegam aqui. */
    private fun JsonObject.string(key: String): String? = (get(key) as? JsonPrimitive)?.contentOrNull

    /**
     * A quoted number like "15" parses here too. A fractional value like 1.5, or one out of range,
     * gives null.
     */
    private fun JsonObject.long(key: String): Long? = string(key)?.toLongOrNull()

    private fun JsonObject.int(key: String): Int? = string(key)?.toIntOrNull()
}
