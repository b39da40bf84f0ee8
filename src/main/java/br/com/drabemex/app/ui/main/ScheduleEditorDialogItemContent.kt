/*
 * Draws one station row of the picker's lazy list: the caller passes the item scope and an index,
 * and the row takes the station at that index from items. The three MutableStates are shared with
 * the surrounding dialog, and a click writes all three so the dialog sees the chosen station, a
 * closed picker and an empty search together. The row shows a radio icon, the station name on one
 * line and the location label below it.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Radio
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.drabemex.app.data.RadioStation

/**
 * Row for one station in the picker list; clicking it selects the station,
 * closes the picker and clears the search text.
 */
class ScheduleEditorDialogItemContent(
    private val items: List<RadioStation>,
    private val selectedStationState: MutableState<RadioStation?>,
    private val pickerOpenState: MutableState<Boolean>,
    private val stationSearchState: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Destructuring a MutableState yields its value and a setter; the underscore skips the
        // value, so building the row reads none of the three states and only the click writes
        // them.
        val (_, setSelectedStation) = selectedStationState
        val (_, setPickerOpen) = pickerOpenState
        val (_, setStationSearch) = stationSearchState
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val station = items[index]
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        setSelectedStation(station)
                        setPickerOpen(false)
                        setStationSearch("")
                    }.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription marks the icon as decorative and keeps it out of
            // accessibility output.
            Icon(
                imageVector = Icons.Outlined.Radio,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(8.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Long names are cut to one line with an ellipsis, while the location label below
                // has no line limit.
                Text(
                    text = station.name,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = station.locationLabel,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
