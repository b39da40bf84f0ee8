package br.com.drabemex.app.ui.main

import android.util.Log
import androidx.compose.foundation.layout.BoxWithConstraintsScope

private fun BoxWithConstraintsScope.logFutureDialWindow(
    fontScale: Float,
    state: MainScreenUiState,
    scale: Float,
) {
    // Width and height are in dp as floats, not pixels; unbounded constraints show up as Infinity.
    val windowDpW = maxWidth.value
    val windowDpH = maxHeight.value
    val appearance = state.dial.appearance
    Log.i(
        "DrabeMexDial",
        "windowDp=${windowDpW}x$windowDpH font=$fontScale appearance=$appearance scale=$scale",
    )
}
