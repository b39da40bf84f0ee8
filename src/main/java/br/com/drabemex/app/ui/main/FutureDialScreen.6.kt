/*
 * Renders a station's logo in a rounded, dark-filled box, with a tinted radio icon as a
 * placeholder. One remembered flag, keyed to the logo URL, records whether the image request
 * succeeded. The image loader's callbacks set that flag, and the icon is dropped once it is true.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import br.com.drabemex.app.data.RadioStation

import coil3.compose.AsyncImage

/**
 * Tint for the placeholder icon.
 */
private val DialAccent = Color(0xFF7CE5D0)

// Station logo view: shows a radio icon until the logo image has loaded.
@Composable
private fun DialStationLogo(
    station: RadioStation?,
    modifier: Modifier
) {
    val url = station?.logoUrl
    // Keying on the URL resets the flag to false when the station changes, so the icon returns
    // until the new logo loads.
    var loaded by remember(url) { mutableStateOf(false) }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0xFF293A3C)),
        contentAlignment = Alignment.Center
    ) {
        // Box draws children in order, so the icon sits beneath the image that is laid over it.
        if (!loaded) {
            Icon(
                Icons.Filled.Radio,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(0.55f),
                tint = DialAccent
            )
        }
        // The error callback keeps the flag false, so a failed load leaves the icon showing.
        AsyncImage(
            model = url,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            onSuccess = { loaded = true },
            onError = { loaded = false },
            modifier = Modifier.fillMaxSize()
        )
    }
}
