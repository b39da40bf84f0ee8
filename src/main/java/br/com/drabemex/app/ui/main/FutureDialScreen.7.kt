/*
 * Draws a radio dial for one band. A Canvas ruler shows a tick for each station and a white
 * pointer, and a transparent Slider on top handles dragging and accessibility. A row of frequency
 * labels sits below. The pointer frequency lives in one float state: the slider writes it while
 * dragging, and on release it snaps to the nearest visible station and calls onTune. For FM, a
 * saveable flag switches between the main and low ranges, which changes the bounds, stations,
 * ticks and labels. A change of selection or band resets both the flag and the pointer.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowLeft
import androidx.compose.material.icons.filled.ArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.dial.DialBand

/**
 * Shared by the baseline, station ticks, range arrow and labels.
 */
private val DialMuted = Color(0xFFADB6BA)

@Composable
private fun DialScale(
    stations: List<RadioStation>,
    selected: RadioStation?,
    band: DialBand,
    onTune: (RadioStation) -> Unit,
    compact: Boolean = false,
    scale: Float = 1f
) {
    // A faixa FM baixa (76–88) é aberta quando a estação selecionada está
    // abaixo de 88 MHz.
    var lowRange by rememberSaveable(band) {
        // A null selection counts as 88.0, so it opens the main range. For example, a selected FM
        // station at 80.5 starts in the low range. The band key resets the flag when the band
        // changes.
        mutableStateOf(band == DialBand.FM && (selected?.frequency ?: 88.0) < 88.0)
    }
    // FM main range is 88 to band.maximum and FM low range is band.minimum to 88. Other bands use
    // their own bounds.
    val minimumFrequency = if (band == DialBand.FM && !lowRange) 88f else band.minimum.toFloat()
    val maximumFrequency = if (band == DialBand.FM && lowRange) {
        88f
    } else {
        band.maximum.toFloat()
    }
    // Frequência atual do ponteiro; começa na estação selecionada ou no
    // início da banda.
    val activeFrequencyState = remember {
        // Not keyed, so the LaunchedEffect below keeps it in step with the selection.
        mutableFloatStateOf((selected?.frequency ?: band.minimum).toFloat())
    }
    val activeFrequency by activeFrequencyState
    // Runs on first composition and whenever the selection or band changes. It overwrites any
    // dragged position. With no selection, FM goes to 88 and other bands go to their minimum.
    LaunchedEffect(selected?.id, selected?.frequency, band) {
        lowRange = band == DialBand.FM && (selected?.frequency ?: 88.0) < 88.0
        activeFrequencyState.floatValue = (
            selected?.frequency
                ?: if (band == DialBand.FM) 88.0 else band.minimum.toDouble()
            ).toFloat()
    }

    // Only stations inside the current range get ticks and can be tuned. A station at exactly 88
    // belongs to both FM ranges. Every station must have a non-null frequency, or the !! throws.
    val scaleEntries = remember(stations, minimumFrequency, maximumFrequency) {
        stations.filter {
            it.frequency!! >= minimumFrequency && it.frequency <= maximumFrequency
        }
    }
    // The state can lie outside the range after a range switch, so the pointer is clamped for
    // display. For example, 100 shown in the low range sits at 88.
    val sliderValue = activeFrequency.coerceIn(minimumFrequency, maximumFrequency)
    val labels = if (band == DialBand.FM) {
        // FM labels step by 2 MHz: 7 in the low range and 11 in the main range.
        if (lowRange) (76..88 step 2).toList() else (88..108 step 2).toList()
    } else {
        (0..4).map { index ->
            (band.minimum + (band.maximum - band.minimum) * index / 4).toInt()
        }
    }
    // Larger system text widens the estimated label width, so labels are thinned sooner.
    val fontScale = LocalDensity.current.fontScale

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Stacks the ruler, the invisible slider and the FM range arrow in one centred area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(((if (compact) 36 else 42) * scale).dp),
            contentAlignment = Alignment.Center
        ) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = if (band == DialBand.FM) 18.dp else 10.dp)
                    .height((30 * scale).dp)
            ) {
                // Régua: linha de base, uma marca por estação da faixa atual e
                // o ponteiro na posição do slider.
                val y = size.height / 2

                // Maps a frequency linearly onto the canvas width. For example, with width 300 and
                // range 88 to 108, 98 maps to x = 150.
                fun x(frequency: Double) =
                    ((frequency - minimumFrequency) / (maximumFrequency - minimumFrequency) *
                        size.width).toFloat()

                drawLine(DialMuted, Offset(0f, y), Offset(size.width, y), strokeWidth = 2f)
                // Ticks are shorter in the FM low range.
                val markHeight = if (band == DialBand.FM && lowRange) 6f else 8f
                scaleEntries.forEach { station ->
                    val stationX = x(station.frequency!!)
                    drawLine(
                        DialMuted,
                        Offset(stationX, y - markHeight),
                        Offset(stationX, y + markHeight),
                        strokeWidth = 2f
                    )
                }
                // Uses the clamped slider value, so the pointer follows the drag live.
                val pointerX = x(sliderValue.toDouble())
                drawLine(
                    Color.White,
                    Offset(pointerX, 0f),
                    Offset(pointerX, size.height),
                    strokeWidth = 3f,
                    cap = StrokeCap.Round
                )
            }

            // Dragging only moves the pointer. Tuning happens when the drag ends.
            Slider(
                value = sliderValue,
                onValueChange = { activeFrequencyState.floatValue = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = if (band == DialBand.FM) 8.dp else 0.dp)
                    .semantics {
                        contentDescription = "Frequência ${band.name}"
                    },
                enabled = scaleEntries.isNotEmpty(),
                valueRange = minimumFrequency..maximumFrequency,
                onValueChangeFinished = {
                    // Ao soltar o ponteiro, sintoniza a estação mais próxima.
                    val target = activeFrequencyState.floatValue.coerceIn(minimumFrequency, maximumFrequency)
                    scaleEntries.minByOrNull {
                        // Picks the station closest to the released value, and ties go to the
                        // earlier station in the list. For example, a target of 95.0 with stations
                        // at 94.7 and 95.5 picks 94.7.
                        kotlin.math.abs(it.frequency!! - target)
                    }?.let { nearest ->
                        activeFrequencyState.floatValue = nearest.frequency!!.toFloat()
                        // The pointer snaps to the station before the caller is told. With no
                        // stations in range nothing is tuned, and the slider is disabled anyway.
                        onTune(nearest)
                    }
                },
                // O ponteiro é desenhado pelo Canvas; o slider fica
                // transparente e só trata o arrasto e a acessibilidade.
                colors = SliderDefaults.colors(
                    thumbColor = Color.Transparent,
                    activeTrackColor = Color.Transparent,
                    inactiveTrackColor = Color.Transparent,
                    disabledThumbColor = Color.Transparent,
                    disabledActiveTrackColor = Color.Transparent,
                    disabledInactiveTrackColor = Color.Transparent
                )
            )
            // Só a porção FM tem seleção entre a faixa principal (88–108)
            // e a baixa (76–88).
            if (band == DialBand.FM) {
                // Keeps the button at its 20 dp size instead of padding it to the Material minimum
                // touch target.
                CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                    // Toggles the FM range and clamps the pointer to the new range's edge. For
                    // example, 100 becomes 88 when entering the low range, and 80 becomes 88 when
                    // returning to the main range. The button sits bottom-start in the main range
                    // and bottom-end in the low range.
                    IconButton(
                        onClick = {
                            lowRange = !lowRange
                            activeFrequencyState.floatValue =
                                if (lowRange) sliderValue.coerceAtMost(88f) else sliderValue.coerceAtLeast(88f)
                        },
                        modifier = Modifier
                            .align(if (lowRange) Alignment.BottomEnd else Alignment.BottomStart)
                            .size(20.dp)
                            .semantics { contentDescription = if (lowRange) "Ir para a faixa FM padrão" else "Ir para a faixa FM baixa" }
                    ) {
                        Icon(
                            if (lowRange) Icons.Default.ArrowRight else Icons.Default.ArrowLeft,
                            null,
                            Modifier.size(18.dp),
                            tint = DialMuted
                        )
                    }
                }
            }
        }

        // Supplies maxWidth for deciding whether to thin the labels.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp)
        ) {
            // Com pouca largura, mostra só um rótulo a cada dois.
            val displayedLabels =
                if (labels.size > 8 && maxWidth < (labels.size * 22 * fontScale * scale).dp) {
                    // Applies only to more than 8 labels, so only the 11 main FM labels. They need
                    // 11 × 22 = 242 dp at unit scales. Below that, 88, 92, … 108 are kept.
                    labels.filterIndexed { index, _ -> index % 2 == 0 }
                } else {
                    labels
                }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                displayedLabels.forEach {
                    // SpaceBetween pins the first and last labels to the edges. The font is 9 sp
                    // when more than 8 labels are shown, else 11 sp.
                    Text(
                        text = it.toString(),
                        color = DialMuted,
                        fontSize = ((if (displayedLabels.size > 8) 9 else 11) * scale).sp,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
