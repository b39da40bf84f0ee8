/*
 * The settings dialog that the main screen and the dial open: seven tabs, each showing one pane.
 * Equalizer, Bluetooth and dial panes drive the view model's commands; the offline, playback and
 * privacy panes read and set the application's own settings objects, as PlaybackSettingsPane
 * does; the about pane shows the version, opens the site, support and policy links and copies a
 * short diagnostic to the clipboard. Title, tab labels and buttons are the slots in
 * ComposableSingletonsMainScreenKt.
 */
package br.com.drabemex.app.ui.main

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt

import br.com.drabemex.app.DrabeMexApplication
import br.com.drabemex.app.bluetooth.BluetoothDeviceOption
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.playback.EQUALIZER_GAIN_MAX_DB
import br.com.drabemex.app.playback.EQUALIZER_GAIN_MIN_DB
import br.com.drabemex.app.playback.RadioNavigationMode
import br.com.drabemex.app.playback.TEN_BAND_FREQUENCIES_HZ

/** Site aberto por “Abrir site Top Rádios”. */
private const val SITE_URL = "https://topradios.example/"
/** Endereço de “Contato e suporte”. */
private const val SUPPORT_EMAIL = "suporte@topradios.example"
/** Página aberta por “Política de privacidade”. */
private const val PRIVACY_POLICY_URL = "https://topradios.example/privacidade"

/**
 * The tab labels in the order of the panes drawn below them.
 */
private val settingsTabs = listOf(
    ComposableSingletonsMainScreenKt.equalizerTabLabel,
    ComposableSingletonsMainScreenKt.bluetoothTabLabel,
    ComposableSingletonsMainScreenKt.offlineTabLabel,
    ComposableSingletonsMainScreenKt.playbackTabLabel,
    ComposableSingletonsMainScreenKt.privacyTabLabel,
    ComposableSingletonsMainScreenKt.aboutTabLabel,
    ComposableSingletonsMainScreenKt.dialTabLabel,
)

/**
 * The selected tab lives only while the dialog is shown, so it opens on the equalizer each time.
 */
@Composable
fun SettingsDialog(state: MainScreenUiState, viewModel: MainScreenViewModel, onDismiss: () -> Unit) {
    var tab by remember { mutableIntStateOf(0) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsMainScreenKt.closeSettingsButtonContent) },
        title = ComposableSingletonsMainScreenKt.settingsTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                PrimaryScrollableTabRow(selectedTabIndex = tab, edgePadding = 0.dp) {
                    settingsTabs.forEachIndexed { index, label ->
                        Tab(selected = tab == index, onClick = { tab = index }, text = label)
                    }
                }
                // The height limit keeps the tabs and buttons in view; each pane scrolls inside it.
                Column(modifier = Modifier.heightIn(max = 420.dp)) {
                    when (tab) {
                        0 -> EqualizerSettingsPane(state, viewModel)
                        1 -> BluetoothSettingsPane(state, viewModel)
                        2 -> OfflineSettingsPane()
                        3 -> PlaybackSettingsPane()
                        4 -> PrivacySettingsPane()
                        5 -> AboutSettingsPane(state)
                        else -> Column(
                            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(20.dp),
                        ) {
                            DialAppearancePane(state.dial.appearance, viewModel::setDialAppearance)
                            DialLogoStylePane(state.dial.logoStyle, viewModel::setDialLogoStyle)
                        }
                    }
                }
            }
        },
    )
}

/**
 * One row with a title, a short explanation and a switch at its end, as in PlaybackSettingsPane.
 */
@Composable
private fun SettingsSwitchRow(title: String, description: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(
                description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * The switch and one slider a band of TEN_BAND_FREQUENCIES_HZ, in whole decibels; "Zerar"
 * flattens every band and keeps the switch as it is.
 */
@Composable
fun EqualizerSettingsPane(state: MainScreenUiState, viewModel: MainScreenViewModel) {
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SettingsSwitchRow(
            "Ativar equalizador",
            "Ajusta os graves e agudos da rádio que está tocando.",
            state.equalizer.enabled,
            viewModel::setEqualizerEnabled,
        )
        TEN_BAND_FREQUENCIES_HZ.forEachIndexed { band, hz ->
            val gain = state.equalizer.gainsDb.getOrElse(band) { 0 }
            Text(
                "${if (hz < 1_000) "$hz Hz" else "${hz / 1_000} kHz"}: $gain dB",
                style = MaterialTheme.typography.bodyMedium,
            )
            // One step a decibel: 23 steps between the ends give the 25 values from -12 to 12.
            Slider(
                value = gain.toFloat(),
                onValueChange = { viewModel.setEqualizerGain(band, it.roundToInt()) },
                valueRange = EQUALIZER_GAIN_MIN_DB.toFloat()..EQUALIZER_GAIN_MAX_DB.toFloat(),
                steps = EQUALIZER_GAIN_MAX_DB - EQUALIZER_GAIN_MIN_DB - 1,
            )
        }
        TextButton(onClick = viewModel::resetEqualizer, content = ComposableSingletonsMainScreenKt.resetEqualizerButtonContent)
    }
}

/**
 * Lists the paired devices once the permission is granted; a profile ties one device to a station
 * and a navigation mode, and the automation then plays that station when the device connects.
 */
@Composable
fun BluetoothSettingsPane(state: MainScreenUiState, viewModel: MainScreenViewModel) {
    val bluetooth = state.bluetoothAutomation
    var device by remember { mutableStateOf<BluetoothDeviceOption?>(null) }
    var station by remember { mutableStateOf<RadioStation?>(null) }
    var mode by remember { mutableStateOf(RadioNavigationMode.FAVORITES) }
    var navigationEnabled by remember { mutableStateOf(true) }
    var pickerShown by remember { mutableStateOf(false) }
    // The answer does not matter here: refreshing reads the permission again either way.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        viewModel.refreshBluetoothDevices()
    }
    // The paired devices are read when the pane opens, not kept up to date while it is shown.
    LaunchedEffect(Unit) { viewModel.refreshBluetoothDevices() }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SettingsSwitchRow(
            "Automação Bluetooth",
            "Toca a rádio do perfil quando o dispositivo se conectar.",
            bluetooth.enabled,
            viewModel::setBluetoothAutomationEnabled,
        )
        bluetooth.message?.let {
            Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }
        if (!bluetooth.permissionGranted) {
            Text(
                "Permita o acesso ao Bluetooth para ver os dispositivos pareados.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Button(
                onClick = { permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT) },
                content = ComposableSingletonsMainScreenKt.allowBluetoothButtonContent,
            )
        } else if (bluetooth.devices.isEmpty()) {
            Text(
                "Nenhum dispositivo pareado encontrado.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Column(modifier = Modifier.selectableGroup()) {
            bluetooth.devices.forEach { option ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .selectable(selected = device == option, role = Role.RadioButton, onClick = { device = option }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = device == option, onClick = null)
                    Spacer(Modifier.width(12.dp))
                    Text(option.name)
                }
            }
        }
        device?.let { selectedDevice ->
            OutlinedButton(onClick = { pickerShown = true }) {
                Text(station?.let { "Rádio: ${it.name}" } ?: "Escolher rádio")
            }
            NavigationModeSelector(mode) { mode = it }
            SettingsSwitchRow(
                "Trocar de rádio pelo dispositivo",
                "Os botões de avançar e voltar do dispositivo mudam de rádio.",
                navigationEnabled,
            ) { navigationEnabled = it }
            Button(
                onClick = { station?.let { viewModel.saveBluetoothProfile(selectedDevice, it, mode, navigationEnabled) } },
                enabled = station != null,
                content = ComposableSingletonsMainScreenKt.saveProfileButtonContent,
            )
        }
        bluetooth.profiles.forEach { profile ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(profile.deviceName, style = MaterialTheme.typography.titleSmall)
                    Text(
                        "${profile.radioName} · ${profile.navigationMode.label}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                IconButton(
                    onClick = { viewModel.removeBluetoothProfile(profile.deviceAddress) },
                    content = ComposableSingletonsMainScreenKt.deleteProfileIcon,
                )
            }
        }
    }
    if (pickerShown) {
        RadioPickerDialog(
            stations = state.allStations,
            selectedId = station?.id,
            onSelect = {
                station = it
                pickerShown = false
            },
            onDismiss = { pickerShown = false },
        )
    }
}

/**
 * Reads and sets DrabeMexApplication.offlineSettings, which the playback service reads when a live
 * stream fails and when it announces the switch.
 */
@Composable
fun OfflineSettingsPane() {
    // The cast throws ClassCastException if the application context is not a DrabeMexApplication.
    val application = LocalContext.current.applicationContext as DrabeMexApplication
    val settings = application.offlineSettings
    val enabled by settings.enabled.collectAsStateWithLifecycle()
    val announcementsEnabled by settings.announcementsEnabled.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SettingsSwitchRow(
            "Continuar sem sinal",
            "Toca gravações salvas da rádio enquanto a transmissão ao vivo estiver fora do ar.",
            enabled,
            settings::setEnabled,
        )
        SettingsSwitchRow(
            "Avisos de voz",
            "Avisa com voz ao entrar e sair do modo offline.",
            announcementsEnabled,
            settings::setAnnouncementsEnabled,
        )
    }
}

/**
 * Consent for the anonymous usage statistics of TelemetryRepository; without it nothing is
 * recorded or sent, and revoking it drops what is pending.
 */
@Composable
fun PrivacySettingsPane() {
    val context = LocalContext.current
    val application = context.applicationContext as DrabeMexApplication
    val telemetry = application.telemetryRepository
    val telemetryState by telemetry.state.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SettingsSwitchRow(
            "Estatísticas anônimas",
            "Ajuda a melhorar o aplicativo e o catálogo de rádios.",
            telemetryState.enabled,
        ) { if (it) telemetry.grantConsent() else telemetry.revokeConsent() }
        Text(
            "São enviados, por dia, só os totais de cada rádio: quantas vezes foi escolhida, quantas audições foram confirmadas e as categorias das falhas. Nenhum dado pessoal é coletado.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        if (telemetryState.enabled) {
            Text(
                "Resumos aguardando envio: ${telemetryState.pendingStationSummaries}" +
                    (telemetryState.lastSentAt?.let { "\nÚltimo envio: ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it))}" } ?: ""),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        TextButton(
            onClick = { context.openIntent(Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL))) },
            content = ComposableSingletonsMainScreenKt.privacyPolicyButtonContent,
        )
    }
}

/**
 * The version, the site and support links, and the diagnostic that support asks for: app and
 * Android versions, catalog version and whether the catalog came from the cache.
 */
@Composable
fun AboutSettingsPane(state: MainScreenUiState) {
    val context = LocalContext.current
    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?" }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Top Rádios", style = MaterialTheme.typography.titleMedium)
        Text(
            "Versão $version",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(6.dp))
        TextButton(
            onClick = { context.openIntent(Intent(Intent.ACTION_VIEW, Uri.parse(SITE_URL))) },
            content = ComposableSingletonsMainScreenKt.openSiteButtonContent,
        )
        TextButton(
            onClick = { context.openIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$SUPPORT_EMAIL"))) },
            content = ComposableSingletonsMainScreenKt.contactSupportButtonContent,
        )
        TextButton(
            onClick = {
                val diagnostic = "Top Rádios $version\n" +
                    "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n" +
                    "Catálogo: versão ${state.apiVersion ?: "desconhecida"}" +
                    if (state.loadedFromCache) " (cache)" else ""
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("Diagnóstico", diagnostic))
            },
            content = ComposableSingletonsMainScreenKt.copyDiagnosticsButtonContent,
        )
    }
}

/**
 * A device without an app for the link leaves the tap without effect instead of crashing.
 */
private fun Context.openIntent(intent: Intent) {
    runCatching { startActivity(intent) }
}
