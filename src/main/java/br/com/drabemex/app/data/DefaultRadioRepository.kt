/*
 * Keeps a catalog of radio stations as a StateFlow that starts from a JSON cache on disk and is
 * then refreshed over HTTP. initialize loads and validates the cache once, then calls refresh.
 * refresh fetches the catalog, validates it, writes it to the cache, and publishes a new state; on
 * failure it keeps the current stations and sets an error message. Favorite ids live in
 * SharedPreferences. They are merged into each station whenever state is built from a response,
 * and toggleFavorite patches them into the current state directly.
 */
package br.com.drabemex.app.data

import android.content.Context
import androidx.core.content.edit
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DefaultRadioRepository(
    context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val endpoint: String = API_URL
) : RadioRepository {
    private val appContext = context.applicationContext
    private val cacheFile = File(appContext.filesDir, CACHE_FILE)
    private val preferences = appContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
    /**
     * Serializes initialize and refresh. A kotlinx Mutex is not reentrant, so initialize releases
     * it before calling refresh; calling refresh inside withLock would suspend forever.
     */
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(RadioCatalogState())

    override val state: StateFlow<RadioCatalogState> = mutableState.asStateFlow()

    override suspend fun initialize() {
        mutex.withLock {
            // This return exits initialize from inside the inline withLock, so a second call skips
            // both the cache load and the refresh.
            if (mutableState.value.initialized) return
            val cached = withContext(ioDispatcher) { loadCache() }
            mutableState.value = if (cached == null) {
                RadioCatalogState(initialized = true)
            } else {
                // A usable cache is published right away with loadedFromCache set, before the
                // network refresh that follows.
                catalogState(cached, fromCache = true, initialized = true)
            }
        }
        refresh()
    }

    override suspend fun refresh() {
        mutex.withLock {
            // Observers see refreshing as true while the fetch runs; both the success and failure
            // branches set it back to false.
            mutableState.value = mutableState.value.copy(refreshing = true)
            runCatching {
                withContext(ioDispatcher) {
                    val fresh = fetchCatalog()
                    // The cache write is in the same block as the fetch, so a write failure takes
                    // the failure branch and the freshly fetched catalog is not published.
                    saveCache(fresh)
                    fresh
                }
            }.onSuccess { fresh ->
                mutableState.value = catalogState(
                    response = fresh,
                    fromCache = false,
                    initialized = true,
                    lastSuccessfulSync = System.currentTimeMillis()
                )
            }.onFailure {
                // Previous stations, loadedFromCache and lastSuccessfulSync are kept. The message
                // depends only on whether any stations are already shown.
                mutableState.value = mutableState.value.copy(
                    initialized = true,
                    refreshing = false,
                    errorMessage = if (mutableState.value.stations.isEmpty()) ERROR_NO_DATA else ERROR_USING_CACHE
                )
            }
        }
    }

    override fun toggleFavorite(id: String) {
        // The set returned by getStringSet must not be modified, so it is copied before toggling.
        val favorites = preferences.getStringSet(FAVORITES_KEY, emptySet()).orEmpty().toMutableSet()
        // add returns false when the id is already present, and then the id is removed instead.
        // This flips the id's membership.
        if (!favorites.add(id)) favorites.remove(id)
        preferences.edit { putStringSet(FAVORITES_KEY, favorites) }
        val current = mutableState.value
        // Only a station with a matching id changes. An id not in the list only changes
        // preferences and is picked up by the next catalogState.
        mutableState.value = current.copy(
            stations = current.stations.map { station ->
                if (station.id == id) station.copy(favorite = favorites.contains(id)) else station
            }
        )
    }

    /**
     * A missing file, unparsable JSON or a validation failure all give null, and initialize then
     * publishes an empty but initialized state.
     */
    private fun loadCache(): RadioApiResponse? = runCatching {
        RadioJsonParser.decode(cacheFile.readText()).validated()
    }.getOrNull()

    private fun fetchCatalog(): RadioApiResponse {
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "SampleApp-Android/0.1")

            val status = connection.responseCode
            // Any non-2xx code, for example 304 or 404, throws IllegalStateException, which
            // refresh turns into an error message.
            check(status in 200..299) { "API respondeu HTTP $status" }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            return RadioJsonParser.decode(body).validated()
        } finally {
            // Runs on success and on every exception, so the connection is released on both paths.
            connection.disconnect()
        }
    }

    private fun saveCache(response: RadioApiResponse) {
        // The temporary file is in the same directory as the cache, so the move below is a rename
        // within one filesystem and readers never see a half-written cache.
        val temporaryFile = File(cacheFile.parentFile, "$CACHE_FILE.tmp")
        temporaryFile.writeText(RadioJsonParser.encode(response))
        runCatching {
            // Tries an atomic replace first. If the filesystem rejects ATOMIC_MOVE, it falls back
            // to a plain replace, and getOrThrow rethrows that fallback's failure.
            Files.move(
                temporaryFile.toPath(),
                cacheFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        }.recoverCatching {
            Files.move(
                temporaryFile.toPath(),
                cacheFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
        }.getOrThrow()
    }

    /**
     * Rejects a negative version or an empty list, then keeps only enabled items with a non-blank
     * id and name and an https stream URL. distinctBy keeps the first item per id. For example,
     * items [A enabled, A again, B with an http stream] leave only the first A.
     */
    private fun RadioApiResponse.validated(): RadioApiResponse {
        require(version >= 0) { "Versao invalida" }
        require(items.isNotEmpty()) { "Lista vazia" }
        val validItems = items.asSequence()
            .filter { it.playerEnabled }
            .filter { it.id.isNotBlank() && it.name.isNotBlank() }
            .filter { isValidHttpsUrl(it.streamUrl) }
            .distinctBy { it.id }
            .toList()
        require(validItems.isNotEmpty()) { "Nenhuma radio valida" }
        // count is rewritten to match the filtered list, so the example above gives count 1.
        return copy(items = validItems, count = validItems.size)
    }

    private fun catalogState(
        response: RadioApiResponse,
        fromCache: Boolean,
        initialized: Boolean,
        lastSuccessfulSync: Long? = mutableState.value.lastSuccessfulSync
    ): RadioCatalogState {
        // Favorites are read fresh from preferences on every build, so toggles made before a
        // refresh survive it.
        val favorites = preferences.getStringSet(FAVORITES_KEY, emptySet()).orEmpty()
        return RadioCatalogState(
            stations = response.items.map { it.toStation(favorite = favorites.contains(it.id)) },
            apiVersion = response.version,
            apiUpdatedAt = response.updatedAt,
            lastSuccessfulSync = lastSuccessfulSync,
            refreshing = false,
            initialized = initialized,
            loadedFromCache = fromCache
        )
    }

    private fun RadioApiItem.toStation(favorite: Boolean): RadioStation {
        val cleanedId = id.trim()
        val cleanedName = name.trim()
        val cleanedState = state.clean()
        val cleanedCity = city.clean()
        val cleanedRegion = region.clean()
        val cleanedCountry = country.clean()
        val cleanedBroadcast = broadcastType.clean()
        val cleanedUnit = frequencyUnit.clean()
        // Checks the raw broadcastType, so " web" with a leading space still gets "Rádio online".
        val fallbackDial = if (broadcastType.equals("web", ignoreCase = true)) "Web rádio" else "Rádio online"
        // Out-of-range or non-finite numbers become null rather than failing the station; for
        // example, a frequency of 1800.0 or a latitude of NaN is dropped. Genres are trimmed,
        // blanks are removed and duplicates are removed.
        return RadioStation(
            id = cleanedId,
            name = cleanedName,
            state = cleanedState,
            city = cleanedCity,
            region = cleanedRegion,
            country = cleanedCountry,
            broadcastType = cleanedBroadcast,
            frequency = frequency?.takeIf { it.isFinite() && it in 0.0..1710.0 },
            frequencyUnit = cleanedUnit,
            dialLabel = dialLabel.clean() ?: fallbackDial,
            latitude = latitude?.takeIf { it.isFinite() && it in -90.0..90.0 },
            longitude = longitude?.takeIf { it.isFinite() && it in -180.0..180.0 },
            genres = genres.map { it.trim() }.filter { it.isNotBlank() }.distinct(),
            logoUrl = logoUrl.clean()?.takeIf { isValidWebUrl(it) },
            websiteUrl = websiteUrl.clean()?.takeIf { isValidWebUrl(it) },
            streamUrl = streamUrl.trim(),
            metadataAvailable = metadataStatus.equals("available", ignoreCase = true),
            createdAt = createdAt.clean(),
            updatedAt = updatedAt.clean(),
            favorite = favorite
        )
    }

    /**
     * Null, "" and "   " become null; " Rio " becomes "Rio".
     */
    private fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotBlank() }

    companion object {
        const val API_URL = "https://catalog.example/api/v1/radios"
        private const val CACHE_FILE = "radios-cache.json"
        private const val PREFERENCES_FILE = "top-radios-library"
        private const val FAVORITES_KEY = "favorite-radio-ids"
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 20_000
        private const val ERROR_NO_DATA = "Não foi possível carregar as rádios. Verifique sua conexão."
        private const val ERROR_USING_CACHE = "Sem conexão com o site. Exibindo a última lista salva."

        /**
         * A string that URI cannot parse gives false. A URI with no host, such as "mailto:x", also
         * fails, and only the http and https schemes pass.
         */
        internal fun isValidWebUrl(value: String): Boolean = runCatching {
            val uri = URI(value)
            uri.host != null && (
                uri.scheme.equals("https", ignoreCase = true) ||
                    uri.scheme.equals("http", ignoreCase = true)
                )
        }.getOrDefault(false)

        internal fun isValidHttpsUrl(value: String): Boolean = runCatching {
            val uri = URI(value)
            uri.host != null && uri.scheme.equals("https", ignoreCase = true)
        }.getOrDefault(false)
    }
}
