/*
 * Renders a scrollable Compose pane for starting playback when the app opens. The switch shows the
 * application's autoPlaySettings flow and sends each toggle back through setEnabled. The last
 * station's name comes from matching settings.lastStationId against the radio repository's current
 * station list. A note below explains how this setting relates to Bluetooth profiles.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import br.com.drabemex.app.DrabeMexApplication

@Composable
fun PlaybackSettingsPane() {
    // The cast throws ClassCastException if the application context is not a DrabeMexApplication.
    val application = LocalContext.current.applicationContext as DrabeMexApplication
    // Collects only while the lifecycle is at least STARTED, and each new settings value
    // recomposes the pane.
    val settings by application.autoPlaySettings.state.collectAsStateWithLifecycle()
    // Reads the repository's current value directly instead of collecting it. This yields null
    // when the list is empty or when no station id equals lastStationId.
    val station = application.radioRepository.state.value.stations
        .firstOrNull { it.id == settings.lastStationId }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Weight 1f gives the labels all the width the switch leaves, which keeps the switch
            // at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text("Iniciar ao abrir", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Reproduz a última rádio quando o aplicativo for aberto.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The switch holds no state of its own: its position is settings.enabled, and each
            // toggle passes the new Boolean to setEnabled.
            Switch(
                checked = settings.enabled,
                onCheckedChange = application.autoPlaySettings::setEnabled,
            )
        }
        // A null station, meaning no match above, shows the prompt to pick a station instead of a
        // name.
        Text(
            text = station?.let { "Última rádio: ${it.name}" } ?: "Escolha uma rádio para ela ser lembrada.",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "Quando um perfil Bluetooth configurado estiver conectado, ele terá prioridade e esta opção não iniciará outra rádio.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
