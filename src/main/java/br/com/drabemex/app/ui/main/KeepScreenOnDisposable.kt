/*
 * Puts a view's keepScreenOn flag back to a saved value when a Compose disposable effect ends.
 */
package br.com.drabemex.app.ui.main

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenOnDisposable(
    private val view: View,
    private val previous: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        // Restores the captured value instead of clearing the flag, so an earlier true setting
        // survives.
        view.keepScreenOn = previous
    }
}
