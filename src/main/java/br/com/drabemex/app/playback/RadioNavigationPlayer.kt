/*
 * The media session's player: forwards everything to the ExoPlayer and turns seek to next/previous
 * into a step to the neighbouring radio of the navigation queue, or to the next saved recording
 * while offline continuity plays one. The next/previous commands are offered only when such a step
 * exists.
 */
package br.com.drabemex.app.playback

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import br.com.drabemex.app.data.RadioStation

@UnstableApi
internal class RadioNavigationPlayer(
    player: Player,
    private val canNavigateOffline: () -> Boolean,
    private val playOffline: (Boolean) -> Unit,
    private val stationQueue: () -> List<RadioStation>,
    private val contextStationId: () -> String?,
) : ForwardingPlayer(player) {
    private val listeners = mutableSetOf<Player.Listener>()

    init {
        // The wrapped player reports its own commands; after each such report the listeners get
        // this player's.
        player.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                if (events.contains(Player.EVENT_AVAILABLE_COMMANDS_CHANGED)) refreshNavigation()
            }
        })
    }

    override fun getAvailableCommands(): Player.Commands {
        val canStep = canNavigateOffline() || adjacentRadio(stationQueue(), contextStationId(), true) != null
        return super.getAvailableCommands().buildUpon()
            .removeAll(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_PREVIOUS)
            .addIf(Player.COMMAND_SEEK_TO_NEXT, canStep)
            .addIf(Player.COMMAND_SEEK_TO_PREVIOUS, canStep)
            .build()
    }

    override fun isCommandAvailable(command: Int): Boolean = availableCommands.contains(command)

    override fun seekToNext() = step(forward = true)

    override fun seekToPrevious() = step(forward = false)

    override fun addListener(listener: Player.Listener) {
        listeners += listener
        super.addListener(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners -= listener
        super.removeListener(listener)
    }

    /**
     * Tells the listeners that the next/previous commands may have changed, after the queue, the
     * dial or the recording library changed.
     */
    fun refreshNavigation() {
        val commands = availableCommands
        listeners.toList().forEach { it.onAvailableCommandsChanged(commands) }
    }

    private fun step(forward: Boolean) {
        if (canNavigateOffline()) {
            playOffline(forward)
            return
        }
        val station = adjacentRadio(stationQueue(), contextStationId(), forward) ?: return
        setMediaItem(station.toMediaItem(), true)
        prepare()
        play()
    }
}
