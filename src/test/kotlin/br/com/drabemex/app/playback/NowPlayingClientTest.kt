/*
 * Now playing against the metadata stub (stubs/server.py), whose streams change track every
 * twenty seconds of the clock.
 */
package br.com.drabemex.app.playback

import br.com.drabemex.app.StubServers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NowPlayingClientTest {
    @Before
    fun startStubs() = StubServers.start()

    @Test
    fun fetchGivesTheStreamsCurrentTrackAndFollowsItsChange() = runBlocking {
        val client = NowPlayingClient()
        val stream = "https://streams.example/live/sp-paulistana-fm.mp3"
        val first = client.fetch(stream)!!
        assertTrue(first.title!!.isNotBlank() && first.artist!!.isNotBlank())
        assertTrue(first.artworkUrl!!.startsWith("https://radio-metadata.example/artwork/"))

        val deadline = System.currentTimeMillis() + 30_000
        var current = first
        while (current == first && System.currentTimeMillis() < deadline) {
            delay(1_000)
            current = client.fetch(stream)!!
        }
        assertTrue("a faixa não mudou em 30 s", current != first && current.title!!.isNotBlank())
    }

    @Test
    fun unknownStreamFailsWithTheHttpStatus() = runBlocking {
        val error = runCatching { NowPlayingClient().fetch("https://streams.example/live/desconhecida.mp3") }.exceptionOrNull()
        assertEquals("Metadata respondeu HTTP 404", error?.message)
    }
}
