/*
 * When the effect leaves composition, stops and destroys any held WebView, then clears the state
 * so it is not reused.
 */
package br.com.drabemex.app.ui.main

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class MapViewDisposable(
    private val mapView: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        mapView.value?.stopLoading()
        mapView.value?.destroy()
        mapView.value = null
    }
}
