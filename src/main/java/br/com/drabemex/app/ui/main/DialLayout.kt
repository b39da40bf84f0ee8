/*
 * Works out a size multiplier for the dial controls from the window size in dp and the chosen
 * appearance. That multiplier and the font scale then set the memory-cell grid, so compute the
 * scale first and pass it into dialMemoryGrid.
 */
package br.com.drabemex.app.ui.main

import br.com.drabemex.app.dial.DialAppearance
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

internal fun dialControlScale(widthDp: Float, heightDp: Float, appearance: DialAppearance): Float {
    // A wide landscape window scales by the tighter ratio: 960×480 gives min(1.2, 1.09) = 1.09.
    val detected = if (widthDp > heightDp && widthDp >= 640f) {
        min(widthDp / 800f, heightDp / 440f).coerceIn(1f, 1.5f)
    } else {
        dialPortraitScale(widthDp, heightDp)
    }
    return when (appearance) {
        DialAppearance.AUTOMATIC -> detected
        DialAppearance.COMPACT -> 1f
        // EXPANDED stays between 1.3 and 1.8, even when detected is 1.
        DialAppearance.EXPANDED -> max(1.3f, detected * 1.2f).coerceAtMost(1.8f)
    }
}

internal fun dialPortraitScale(widthDp: Float, heightDp: Float): Float =
    if (heightDp > widthDp) {
        (widthDp / 480f).coerceIn(1f, 1.5f)
    } else {
        1f
    }

// Fits the memory cells into the available space: up to three columns and two rows.
internal fun dialMemoryGrid(
    widthDp: Float,
    heightDp: Float,
    scale: Float,
    fontScale: Float
): DialMemoryGrid {
    val columns = when {
        widthDp >= 444f * scale * fontScale + 16f -> 3
        widthDp >= 272f * scale -> 2
        else -> 1
    }
    // At scale 1 and font 1, the minimum is 60, so two rows need a height of 193.
    val minimumCardHeight = ceil(16f * scale + 44f * scale * fontScale)
    val rows = if (heightDp >= minimumCardHeight * 2f + 73f) 2 else 1
    val availableHeight = heightDp - if (rows == 2) 73f else 65f
    val idealCellHeight = availableHeight / rows
    return DialMemoryGrid(
        columns = columns,
        rows = rows,
        cellHeight = floor(idealCellHeight.coerceIn(minimumCardHeight, max(minimumCardHeight, 88f * scale)))
    )
}
