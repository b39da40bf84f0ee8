/*
 * The station catalog against the catalog stub (stubs/server.py): a failed refresh falls back to
 * the cached list, and a favourite mark flips and survives a new repository.
 */
package br.com.drabemex.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import br.com.drabemex.app.StubServers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RadioRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun startStubs() {
        StubServers.start()
        StubServers.control("reset")
    }

    @Test
    fun failedRefreshKeepsTheCachedCatalog() = runBlocking {
        val online = DefaultRadioRepository(context)
        online.initialize()
        val loaded = online.state.value
        assertFalse(loaded.loadedFromCache)
        assertEquals(3, loaded.apiVersion)
        StubServers.control("down?host=catalog.example")

        val repository = DefaultRadioRepository(context)
        repository.initialize()
        val state = repository.state.value
        assertTrue(state.loadedFromCache)
        assertFalse(state.refreshing)
        assertEquals(loaded.stations, state.stations)
        assertEquals("Sem conexão com o site. Exibindo a última lista salva.", state.errorMessage)
    }

    @Test
    fun favoriteFlipsAndSurvivesANewRepository() = runBlocking {
        val repository = DefaultRadioRepository(context)
        repository.initialize()
        val id = repository.state.value.stations.first().id
        for (expected in listOf(true, false)) {
            repository.toggleFavorite(id)
            assertEquals(expected, repository.state.value.stations.first { it.id == id }.favorite)
            val reopened = DefaultRadioRepository(context)
            reopened.initialize()
            assertEquals(expected, reopened.state.value.stations.first { it.id == id }.favorite)
        }
    }
}
