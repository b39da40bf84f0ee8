/*
 * Limits a map WebView to HTTPS tiles from one host and blocks navigation. When the page finishes
 * loading, it marks the map ready and centres it on the pending point.
 */
package br.com.drabemex.app.ui.main

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import br.com.drabemex.app.dial.DialPoint
import java.io.ByteArrayInputStream

internal class MapWebViewClient(
    private val mapReady: MutableState<Boolean>,
    private val pendingPoint: MutableState<DialPoint>
) : WebViewClient() {
    // Only HTTPS map tiles are fetched; every other request gets an empty response.
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        val url = request?.url
        // Returning null lets the WebView fetch the tile normally, while every other URL,
        // including a null request, gets an empty text body.
        if (url?.scheme == "https" && url.host == "tile.openstreetmap.org") return null
        return WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
    }

    // Navigation away from the map page is blocked.
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = true

    override fun onPageFinished(view: WebView?, url: String?) {
        mapReady.value = true
        // The pending point is read when loading finishes, so a point of (-23.5, -46.6) runs
        // resizeMap() and then moveTo(-23.5,-46.6) in the page.
        view?.evaluateJavascript(
            "resizeMap();moveTo(${pendingPoint.value.latitude},${pendingPoint.value.longitude})",
            null
        )
    }
}
