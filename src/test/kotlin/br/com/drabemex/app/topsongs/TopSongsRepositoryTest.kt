/*
 * Top songs against the ranking stub (stubs/server.py): first load, refresh, the cache when the
 * server is down, and the parser's own errors for an empty ranking.
 */
package br.com.drabemex.app.topsongs

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import br.com.drabemex.app.StubServers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Checks DefaultTopSongsRepository against the ranking stub and TopSongsJsonParser on its own.
 * Repository tests call initialize() and read the resulting state. They cover a first online load,
 * a refresh, a fresh instance falling back to the saved ranking while the host is down, and the
 * error shown when no ranking was ever saved. The parser test pins down the exception type and
 * message for a ranking with no items list and for one with no usable items.
 */
@RunWith(RobolectricTestRunner::class)
class TopSongsRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun startStubs() {
        StubServers.start()
        // Reset brings the ranking host back up after a test took it down.
        StubServers.control("reset")
    }

    @Test
    fun firstOpenLoadsTodaysRankingAndRefreshFetchesAgain() = runBlocking {
        val repository = DefaultTopSongsRepository(context)
        repository.initialize()
        val first = repository.state.value
        val snapshot = first.snapshot!!
        assertTrue(first.initialized)
        assertFalse(first.loadedFromCache)
        assertNull(first.errorMessage)
        assertTrue(snapshot.label.startsWith("Ranking do dia"))
        // Ranks must run 1, 2, 3 and so on up to the item count, in list order.
        assertEquals((1..snapshot.items.size).toList(), snapshot.items.map { it.rank })
        // Every stub track is "Artist - Title", split by the parser.
        assertTrue(snapshot.items.all { it.artist.isNotBlank() && it.title.isNotBlank() && it.plays > 0 })
        // totalPlays must equal the sum of the items' plays.
        assertEquals(snapshot.totalPlays, snapshot.items.sumOf { it.plays })

        // The short pause lets the refreshed snapshot's fetchedAt be strictly later than the first
        // one's.
        Thread.sleep(5)
        repository.refresh()
        val refreshed = repository.state.value
        assertFalse(refreshed.refreshing)
        assertTrue(refreshed.snapshot!!.fetchedAt > snapshot.fetchedAt)
    }

    @Test
    fun serverDownShowsTheCachedRankingWithTheCacheMessage() = runBlocking {
        // This first repository loads online, which saves the ranking that the second instance
        // must fall back to.
        val online = DefaultTopSongsRepository(context)
        online.initialize()
        val saved = online.state.value.snapshot!!
        StubServers.control("down?host=api.radioranking.example")

        // A new instance with the host down has only the saved ranking, so its state is marked
        // loadedFromCache and carries the cache message.
        val repository = DefaultTopSongsRepository(context)
        repository.initialize()
        val state = repository.state.value
        assertTrue(state.loadedFromCache)
        assertEquals(saved.items, state.snapshot!!.items)
        assertEquals("Sem conexão com o site. Exibindo o último ranking salvo.", state.errorMessage)
    }

    @Test
    fun serverDownWithoutCacheShowsNoData() = runBlocking {
        // The host is down before this test ever loads a ranking, so no ranking has been saved to
        // fall back to.
        StubServers.control("down?host=api.radioranking.example")
        val repository = DefaultTopSongsRepository(context)
        repository.initialize()
        val state = repository.state.value
        assertNull(state.snapshot)
        assertEquals("Não foi possível carregar as músicas mais tocadas. Verifique sua conexão.", state.errorMessage)
    }

    @Test
    fun parserRejectsAnEmptyRanking() {
        val missing = assertThrows(IllegalStateException::class.java) {
            // A ranking without an "items" field must raise IllegalStateException, not
            // IllegalArgumentException.
            TopSongsJsonParser.decodeApi("""{"label":"Ranking do dia"}""", 0L)
        }
        assertEquals("O ranking não possui a lista de músicas.", missing.message)
        // Both an empty list and a list whose only entries have rank 0, a blank name or a
        // non-numeric rank must raise IllegalArgumentException with the same message.
        for (items in listOf("[]", """[{"rank":0,"name":"A - B"},{"rank":1,"name":" "},{"rank":"x","name":"A - B"}]""")) {
            val empty = assertThrows(IllegalArgumentException::class.java) {
                TopSongsJsonParser.decodeApi("""{"items":$items}""", 0L)
            }
            assertEquals("O ranking não possui músicas utilizáveis.", empty.message)
        }
    }
}
