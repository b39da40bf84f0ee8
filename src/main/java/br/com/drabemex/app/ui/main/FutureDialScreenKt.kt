/*
 * Renders the dial's memory section: favorite stations that map to a dial band, shown page by page
 * in a grid of tappable cells. The grid's columns, rows, capacity and cell height come from
 * dialMemoryGrid, which is given the measured width, the height budget, the scale and the system
 * font scale. A saved page index is clamped to the current page count before use. That clamped
 * value drives both the pager controls and the slice of stations drawn. Tapping a cell only
 * reports the station through onTune, and which station counts as current comes from the caller
 * through station.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.dial.dialBand

/**
 * Secondary text color shared by the section labels, the page counter and each cell's dial text.
 */
private val DialMuted = Color(0xFFADB6BA)

// Favorite stations that sit on the dial, laid out as a paged grid with
// previous and next controls.
@Composable
private fun DialMemories(
    stations: List<RadioStation>,
    station: RadioStation?,
    count: Int,
    onTune: (RadioStation) -> Unit,
    scale: Float = 1f,
    availableHeight: Float = 180f
) {

    // Keeps only favorites for which dialBand() returns a band, in the order of stations. Paging
    // and the test tags use indices into this filtered list.
    val memories = stations
        .filter { it.favorite && dialBand(it) != null }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalDivider(color = Color(0xFF303639))

        // With no memories the grid is skipped entirely. This also keeps pageCount from reaching
        // zero below.
        if (memories.isEmpty()) {
            Text(
                text = "MEMÓRIAS · Nenhuma favorita no dial",
                color = DialMuted,
                fontSize = 13.sp
            )
            return@Column
        }

        // BoxWithConstraints supplies maxWidth, so the grid adapts to the width this section
        // actually receives.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The font scale is passed to the grid so that sizing can follow the user's text size
            // as well as scale.
            val fontScale = LocalDensity.current.fontScale
            val grid = dialMemoryGrid(
                maxWidth,
                availableHeight,
                scale,
                fontScale
            )
            // rememberSaveable keeps the page across recreation, so it can outlive a change in the
            // number of memories. It is therefore never used unclamped.
            var page by rememberSaveable { mutableIntStateOf(0) }
            // Ceiling division: 7 memories with capacity 4 give (7 + 3) / 4 = 2 pages.
            val pageCount = (memories.size + grid.capacity - 1) / grid.capacity
            // If the saved page is 3 but only 2 pages remain, this yields 1, the last page.
            val safePage = page.coerceIn(0, pageCount - 1)

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.End
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "MEMÓRIAS",
                            color = DialMuted,
                            fontSize = (12f * scale).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // count is displayed as given and does not depend on how many memories
                        // passed the filter.
                        Text(
                            "$count frequências",
                            color = DialMuted,
                            fontSize = (10f * scale).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    // Steps from safePage rather than page, so a stale out-of-range page is
                    // corrected on the first tap.
                    IconButton(
                        onClick = { page = safePage - 1 },
                        enabled = safePage > 0
                    ) {
                        Icon(imageVector = Icons.Default.ChevronLeft, contentDescription = "Página anterior")
                    }

                    // Shown one-based, so index 0 of 2 pages reads 1 / 2.
                    Text("${safePage + 1} / $pageCount", color = DialMuted, fontSize = (12f * scale).sp)

                    // Disabled on the last page, where safePage + 1 equals pageCount.
                    IconButton(
                        onClick = { page = safePage + 1 },
                        enabled = safePage + 1 < pageCount
                    ) {
                        Icon(imageVector = Icons.Default.ChevronRight, contentDescription = "Próxima página")
                    }
                }

                // Always draws the full rows by columns layout, even on a short last page.
                repeat(grid.rows) { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each cell maps to a flat index into memories: on page 1 with capacity 6
                        // and 3 columns, row 1 column 2 is 6 + 3 + 2 = 11.
                        repeat(grid.columns) { column ->
                            val index = safePage * grid.capacity + row * grid.columns + column
                            // Past the end of the list, getOrNull returns null and the trailing
                            // Spacer takes the slot with the same weight and height, which keeps
                            // the columns aligned.
                            memories.getOrNull(index)?.let { memoryStation ->
                                OutlinedButton(
                                    onClick = { onTune(memoryStation) },
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(grid.cellHeight.dp)
                                        .testTag("dial-memory-$index"),
                                    shape = RoundedCornerShape(6.dp),
                                    colors = ButtonDefaults.outlinedButtonColors(
                                        containerColor = if (memoryStation.id == station?.id) Color(0xFF203B36) else Color.Transparent
                                    ),
                                    contentPadding = PaddingValues((8f * scale).dp),
                                ) {
                                    Column(Modifier.weight(1f)) {

                                        Text(
                                            memoryStation.name,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 3,
                                            overflow = TextOverflow.Ellipsis
                                        )

                                        // A station with no dial text shows an empty line here.
                                        Text(
                                            memoryStation.dial.orEmpty(),
                                            color = DialMuted,
                                            fontSize = 10.sp,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis
                                        )

                                        // Sized to 35 percent of the cell height, so a 100 dp cell
                                        // gets a 35 dp button. It invokes the same onTune as the
                                        // whole cell.
                                        IconButton(
                                            onClick = { onTune(memoryStation) },
                                            modifier = Modifier
                                                .align(Alignment.End)
                                                .size(grid.cellHeight.dp * 0.35f)
                                                .testTag("dial-memory-play-$index"),
                                        ) {
                                            // The station whose id matches station gets a pause
                                            // icon and the tinted container color; every other
                                            // cell shows play on a transparent background.
                                            Icon(
                                                imageVector = if (memoryStation.id == station?.id) Icons.Default.Pause
                                                else Icons.Default.PlayArrow,
                                                contentDescription = "Tocar",
                                                modifier = Modifier.size(18.dp)
                                            )
                                        }
                                    }
                                }
                            } ?: Spacer(Modifier.weight(1f).height(grid.cellHeight.dp))
                        }
                    }
                }
            }
        }
    }
}
