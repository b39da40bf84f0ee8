/*
 * Grid shape from dialMemoryGrid; capacity multiplies columns by rows.
 */
package br.com.drabemex.app.ui.main

internal data class DialMemoryGrid(
    val columns: Int,
    val rows: Int,
    val cellHeight: Float
) {
    val capacity: Int
        get() = columns * rows
}
