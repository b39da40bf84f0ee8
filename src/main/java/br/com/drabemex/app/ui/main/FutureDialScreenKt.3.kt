/*
 * Assigns a float into a Compose MutableFloatState through one private helper.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.runtime.MutableFloatState

// State setter used by the dial scale to write a float value into its state.

private fun setScaleValue(
    state: MutableFloatState,
    value: Float,
) {
    // Writing floatValue stores the primitive without boxing and triggers recomposition of
    // readers.
    state.floatValue = value
}
