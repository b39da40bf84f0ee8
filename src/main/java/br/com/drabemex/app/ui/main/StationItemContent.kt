/*
 * Draws one row of a lazy station list as a full-width button with the station's location label on
 * one ellipsized line. Tapping the row moves the dial to the station's coordinates, empties the
 * search query, clears focus and hides the keyboard. Rows are looked up by index in the list given
 * at construction.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.dial.DialPoint

internal class StationItemContent(
    private val items: List<RadioStation>,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val move: (DialPoint) -> Unit,
    private val query: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val station = items[index]
        // The click lambda is remembered per station, focus manager and keyboard, so
        // recompositions with the same values reuse it.
        val onClick: () -> Unit = remember(station, focus, keyboard) {
            {
                // Both coordinates are asserted non-null, so tapping a station that lacks either
                // one throws.
                move(DialPoint(station.latitude!!, station.longitude!!))
                query.value = ""
                focus.clearFocus(force = true)
                keyboard?.hide()
            }
        }
        TextButton(
            modifier = Modifier.fillMaxWidth(),
            onClick = onClick
        ) {
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = station.locationLabel,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
