/*
 * Draws a radio dial for a band with evenly spaced ticks, one marker per station and a red pointer
 * at the displayed frequency. Markers and the pointer are placed linearly between rangeStart and
 * rangeEnd. The shared extendedFMScale state sets the tick density for FM, and the toggle button
 * flips it and resets the displayed frequency. snapToStation clamps the displayed frequency into
 * the band and passes the nearest station to the caller.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowLeft
import androidx.compose.material.icons.filled.ArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.dial.DialBand
import kotlin.math.abs
import kotlin.ranges.coerceIn

private val DialAccent = Color(0xFF7CE5D0)
private val DialMuted = Color(0xFFADB6BA)
private val DialRed = Color(0xFFFF4B5B)

private fun DrawScope.drawDialScale(
    band: DialBand,
    stations: List<RadioStation>,
    displayFrequency: Float,
    rangeStart: Float,
    rangeEnd: Float,
    extendedFMScale: MutableState<Boolean>
) {
    // Extended FM uses 60 intervals with a major tick every 10th, normal FM uses 40 with one every
    // 4th, and other bands use 40 with one every 10th. The loop is inclusive, so numTicks+1 lines
    // are drawn and both edges get a tick.
    val numTicks = if (band == DialBand.FM && extendedFMScale.value) 60 else 40
    val majorTickInterval = if (band == DialBand.FM && !extendedFMScale.value) 4 else 10

    // Draw scale ticks
    for (i in 0..numTicks) {
        // For example, i=20 with numTicks=40 and a width of 400 gives x=200. Major ticks rise to
        // 20% of the height and minor ones to 60%.
        val x = i * size.width / numTicks
        val isMajor = i % majorTickInterval == 0

        drawLine(
            color = if (isMajor) DialMuted else Color(0xFF424B50),
            start = Offset(x, size.height),
            end = Offset(x, size.height * if (isMajor) 0.2f else 0.6f),
            strokeWidth = 2f
        )
    }

    // Draw station indicators (mini markers)
    stations.forEach { station ->
        val freq = station.frequency!!
        // A station at 98 in a range of 88 to 108 lands at 0.5 of the width. A null frequency
        // makes the !! throw.
        val x = ((freq - rangeStart) / (rangeEnd - rangeStart)).toFloat() * size.width
        drawLine(
            color = DialAccent.copy(alpha = 0.7f),
            start = Offset(x, size.height),
            end = Offset(x, size.height * 0.4f),
            strokeWidth = 3f
        )
    }

    // Draw the red pointer
    val currentX = ((displayFrequency - rangeStart) / (rangeEnd - rangeStart)) * size.width
    // The pointer is 4dp wide, centred on currentX and as tall as the canvas.
    drawRoundRect(
        color = DialRed,
        topLeft = Offset(currentX - 2.dp.toPx(), 0f),
        size = Size(4.dp.toPx(), size.height),
        cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
    )
}

// Selects the station whose frequency is closest to the current dial position.
private fun snapToStation(
    startMhz: Float,
    endMhz: Float,
    stations: List<RadioStation>,
    onSelect: (RadioStation) -> Unit,
    displayFrequency: MutableFloatState
) {
    // Clamping maps a dial dragged past the band to its edge, so 110 in a band of 88 to 108
    // becomes 108. With an empty list minByOrNull returns null and onSelect is not called. On a
    // tie the first station in list order wins.
    val current = displayFrequency.floatValue.coerceIn(startMhz, endMhz)
    val nearest = stations.minByOrNull { abs(it.frequency!! - current) }
    nearest?.let { onSelect(it) }
}

/**
 * DialScaleToggle passes the current FM frequency as baseFrequency, so the pointer returns there
 * after each switch.
 */
private fun toggleBand(
    baseFrequency: Float,
    extendedFMScale: MutableState<Boolean>,
    displayFrequency: MutableFloatState
) {
    extendedFMScale.value = !extendedFMScale.value
    displayFrequency.floatValue = baseFrequency
}

@Composable
private fun BoxScope.DialScaleToggle(
    currentFMFrequency: Float,
    extendedFMScale: MutableState<Boolean>,
    displayFrequency: MutableFloatState
) {
    // The button sits at the right edge in extended mode and at the left otherwise, 20dp wide and
    // full height. Its arrow and content description flip with the mode.
    IconButton(
        onClick = {
            toggleBand(currentFMFrequency, extendedFMScale, displayFrequency)
        },
        modifier = Modifier
            .align(if (extendedFMScale.value) Alignment.CenterEnd else Alignment.CenterStart)
            .width(20.dp)
            .fillMaxHeight()
    ) {
        Icon(
            imageVector = if (extendedFMScale.value) Icons.Default.ArrowRight else Icons.Default.ArrowLeft,
            contentDescription = if (extendedFMScale.value) "Mostrar FM convencional" else "Mostrar FM estendida",
            tint = DialMuted,
            modifier = Modifier.size(12.dp)
        )
    }
}
