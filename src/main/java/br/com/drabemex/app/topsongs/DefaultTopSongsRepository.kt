/*
 * Keeps a daily song ranking in a StateFlow, fed first from a JSON cache file in the app's files
 * directory and then from an HTTP GET to the endpoint. initialize loads the cache once, publishes
 * it, then calls refresh. refresh fetches and parses the ranking, rewrites the cache and publishes
 * a new state; on failure it keeps any current snapshot and sets an error message. The mutex
 * serializes both methods' state changes, and all network and disk work runs on ioDispatcher.
 */
package br.com.drabemex.app.topsongs

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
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

/**
 * Rankings diários: repositório remoto + cache local.
 *
 * @param context contexto da aplicação para leitura/gravação do cache.
 * @param ioDispatcher dispatcher do IO.
 * @param endpoint URL primária do ranking diário.
 */
class DefaultTopSongsRepository(
    context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val endpoint: String = API_URL
) : TopSongsRepository {
    
    companion object {
        const val API_URL = "https://api.radioranking.example/rankings/json/ranking_dia.json"
        private const val CACHE_FILE = "top-songs-cache.json"
        private const val CONNECT_TIMEOUT_MS = 8_000
        private const val READ_TIMEOUT_MS = 20_000
        /**
         * Limit on the response body, counted in UTF-8 bytes after the whole body has been read.
         */
        private const val MAX_RESPONSE_BYTES = 3_000_000
        private const val ERROR_NO_DATA = "Não foi possível carregar as músicas mais tocadas. Verifique sua conexão."
        private const val ERROR_USING_CACHE = "Sem conexão com o site. Exibindo o último ranking salvo."
    }
    
    private val appContext = context.applicationContext
    private val cacheFile = File(appContext.filesDir, CACHE_FILE)
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(TopSongsState())
    
    override val state: StateFlow<TopSongsState> = mutableState.asStateFlow()
    
    override suspend fun initialize() {
        mutex.withLock {
            // This return exits initialize itself, so a repeated call neither reloads the cache
            // nor triggers refresh; withLock still releases the mutex.
            if (mutableState.value.initialized) return
            val cached = withContext(ioDispatcher) { loadCache() }
            mutableState.value = TopSongsState(
                snapshot = cached,
                initialized = true,
                loadedFromCache = cached != null
            )
        }
        // Called after leaving the lock because Mutex is not reentrant and refresh takes the same
        // lock.
        refresh()
    }
    
    override suspend fun refresh() {
        mutex.withLock {
            // The current snapshot stays visible while the fetch runs; only the previous error is
            // cleared.
            mutableState.value = mutableState.value.copy(refreshing = true, errorMessage = null)
            runCatching {
                withContext(ioDispatcher) {
                    val snapshot = fetchRanking()
                    saveCache(snapshot)
                    snapshot
                }
            }.onSuccess { snapshot ->
                mutableState.value = TopSongsState(
                    snapshot = snapshot,
                    initialized = true,
                    loadedFromCache = false
                )
            }.onFailure {
                // Reached on any failure, including non-2xx status, timeout, oversized body, parse
                // error or a failing saveCache. If the cache or an earlier fetch left a snapshot,
                // it is kept and the cache message is shown; otherwise the no-data message is
                // shown.
                val hasSnapshot = mutableState.value.snapshot != null
                mutableState.value = mutableState.value.copy(
                    refreshing = false,
                    errorMessage = if (hasSnapshot) ERROR_USING_CACHE else ERROR_NO_DATA,
                    initialized = true
                )
            }
        }
    }
    
    /**
     * A missing, unreadable or undecodable cache gives null, so initialize marks loadedFromCache
     * false.
     */
    private fun loadCache(): TopSongsSnapshot? = runCatching {
        TopSongsJsonParser.decodeCache(cacheFile.readText(Charsets.UTF_8))
    }.getOrNull()
    
    private fun fetchRanking(): TopSongsSnapshot {
        val timestamp = System.currentTimeMillis()
        // Adds a per-request query value, e.g. ".../ranking_dia.json" becomes
        // ".../ranking_dia.json?app=123", or "&app=123" when the endpoint already has a query.
        val url = URL("$endpoint${if (endpoint.contains('?')) '&' else '?'}app=$timestamp")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("User-Agent", "RankingApp-Android/0.1 (daily ranking)")
            }
            val code = connection.responseCode
            // Any status outside 2xx, such as 304 or 404, throws before the body is read.
            if (code !in 200..299) {
                throw IllegalStateException("Ranking respondeu HTTP $code")
            }
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            if (body.toByteArray(Charsets.UTF_8).size > MAX_RESPONSE_BYTES) {
                throw IllegalArgumentException("O ranking está maior que o esperado.")
            }
            return TopSongsJsonParser.decodeApi(body, System.currentTimeMillis())
        } finally {
            // Runs whether parsing returned or any step threw.
            connection.disconnect()
        }
    }
    
    private fun saveCache(snapshot: TopSongsSnapshot) {
        // Writing to a sibling temp file and then moving it means readers see either the old cache
        // or the complete new one.
        val tmp = File(cacheFile.parentFile, "$CACHE_FILE.tmp")
        tmp.writeText(TopSongsJsonParser.encodeCache(snapshot), Charsets.UTF_8)
        runCatching {
            Files.move(
                tmp.toPath(),
                cacheFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        }.getOrElse {
            // If the atomic move throws, a plain replacing move is tried instead.
            Files.move(tmp.toPath(), cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
