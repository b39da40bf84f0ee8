/*
 * The dial's region picker: a full-screen dialog with a city or state search over the catalog's
 * stations, a locate button and an OpenStreetMap view of the pending point. Choosing a city or a
 * location only moves the pending point and label; "Sintonizar nesta região" hands both to the
 * caller. The map is one HTML page with all its script inline, loaded from MAP_PAGE into a WebView
 * whose MapWebViewClient lets only the OSM tiles through.
 */
package br.com.drabemex.app.ui.main

import android.Manifest
import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.dial.DialPoint
import br.com.drabemex.app.dial.DialSettings
import br.com.drabemex.app.dial.distanceKm
import kotlinx.coroutines.launch

/**
 * Starts at the dial's current point and label. A move takes the label of the catalog station
 * nearest the new point, so a searched city keeps its own name and a located point gets the
 * nearest catalog city.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun DialMapDialog(
    dial: DialSettings,
    stations: List<RadioStation>,
    onConfirm: (DialPoint, String) -> Unit,
    onDismiss: () -> Unit,
) {
    val slots = ComposableSingletonsDialMapDialogKt
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pendingPoint = remember { mutableStateOf(dial.point) }
    val pendingLabel = remember { mutableStateOf(dial.regionLabel) }
    val query = remember { mutableStateOf("") }
    val mapReady = remember { mutableStateOf(false) }
    val mapView = remember { mutableStateOf<WebView?>(null) }
    val locating = remember { mutableStateOf(false) }
    val error: MutableState<String?> = remember { mutableStateOf(null) }
    // Only stations with coordinates can place the map; the search lists one per city or state label.
    val located = remember(stations) {
        stations.filter { it.latitude != null && it.longitude != null }
    }
    val move: (DialPoint) -> Unit = { point ->
        pendingPoint.value = point
        located.minByOrNull { distanceKm(point, it) }?.let { pendingLabel.value = it.locationLabel }
        if (mapReady.value) mapView.value?.evaluateJavascript("moveTo(${point.latitude},${point.longitude})", null)
    }
    val matches = remember(located, query.value) {
        val text = query.value.trim()
        if (text.isEmpty()) emptyList()
        else located.filter { it.locationLabel.contains(text, ignoreCase = true) }.distinctBy { it.locationLabel }
    }
    val itemContent = StationItemContent(
        matches,
        LocalFocusManager.current,
        LocalSoftwareKeyboardController.current,
        move,
        query
    )
    // The permission answer does not matter here: without it currentDialLocation gives null and
    // locateDialPoint shows its message.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        scope.launch { locateDialPoint(move, locating, error, context) }
    }
    DisposableEffect(Unit) { MapViewDisposable(mapView) }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = query.value,
                        onValueChange = { query.value = it },
                        modifier = Modifier.weight(1f),
                        label = slots.citySearchLabel,
                        singleLine = true
                    )
                    IconButton(
                        onClick = { permission.launch(Manifest.permission.ACCESS_COARSE_LOCATION) },
                        enabled = !locating.value
                    ) {
                        Icon(Icons.Default.MyLocation, contentDescription = "Usar minha localização")
                    }
                    IconButton(onClick = onDismiss, content = slots.closeMapIcon)
                }
                if (locating.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (query.value.isNotBlank()) {
                    LazyColumn(modifier = Modifier.heightIn(max = 240.dp)) {
                        if (matches.isEmpty()) {
                            item(content = slots.noCityFoundItem)
                        } else {
                            items(matches.size) { index -> with(itemContent) { Item(index) } }
                        }
                    }
                }
                Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    AndroidView(
                        factory = { viewContext ->
                            WebView(viewContext).apply {
                                settings.javaScriptEnabled = true
                                webViewClient = MapWebViewClient(mapReady, pendingPoint)
                                loadDataWithBaseURL(null, MAP_PAGE, "text/html", "UTF-8", null)
                                mapView.value = this
                            }
                        },
                        modifier = Modifier.fillMaxSize()
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically, content = slots.mapCreditContent)
                Text(pendingLabel.value, style = MaterialTheme.typography.titleMedium)
                Button(
                    onClick = { onConfirm(pendingPoint.value, pendingLabel.value) },
                    modifier = Modifier.fillMaxWidth(),
                    content = slots.tuneRegionButtonContent
                )
            }
        }
    }
}

/**
 * The map page: 256px OSM tiles at zoom 7 laid out around the centre, with a pin on it.
 * MapWebViewClient calls resizeMap() and moveTo(lat, lon) once the page has loaded.
 */
private const val MAP_PAGE = """<!DOCTYPE html>
<html><head><meta name="viewport" content="width=device-width, initial-scale=1">
<style>
html, body, #map { margin: 0; width: 100%; height: 100%; overflow: hidden; background: #d4dadc; }
#map { position: relative; }
#map img { position: absolute; width: 256px; height: 256px; }
#pin { position: absolute; width: 14px; height: 14px; margin: -7px 0 0 -7px; border-radius: 7px; background: #ff4b5b; }
</style></head>
<body><div id="map"></div>
<script>
var zoom = 7, lat = -14.235, lon = -51.9253;
function resizeMap() {
  var map = document.getElementById('map'), w = map.clientWidth, h = map.clientHeight, n = Math.pow(2, zoom);
  var r = lat * Math.PI / 180;
  var x = (lon + 180) / 360 * n * 256;
  var y = (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n * 256;
  var html = '';
  for (var tx = Math.floor((x - w / 2) / 256); tx <= Math.floor((x + w / 2) / 256); tx++) {
    for (var ty = Math.floor((y - h / 2) / 256); ty <= Math.floor((y + h / 2) / 256); ty++) {
      if (ty < 0 || ty >= n) continue;
      html += '<img src="https://tile.openstreetmap.org/' + zoom + '/' + ((tx % n + n) % n) + '/' + ty + '.png"' +
        ' style="left:' + (tx * 256 - x + w / 2) + 'px;top:' + (ty * 256 - y + h / 2) + 'px">';
    }
  }
  map.innerHTML = html + '<div id="pin" style="left:' + (w / 2) + 'px;top:' + (h / 2) + 'px"></div>';
}
function moveTo(latitude, longitude) {
  lat = latitude;
  lon = longitude;
  resizeMap();
}
window.onresize = resizeMap;
</script></body></html>"""
