/*
 * The app's single navigation entry and its root composable. DrabeMexApp builds the main view
 * model from the application's shared dependencies, shows the Future Dial while the dial is
 * active and the main screen otherwise, and hosts what lies over both: the settings dialog, the
 * expanded player, the update dialog and the snackbars for the view model's messages.
 */
package br.com.drabemex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation3.runtime.NavKey
import br.com.drabemex.app.ui.main.AppUpdateDialog
import br.com.drabemex.app.ui.main.ExpandedPlayer
import br.com.drabemex.app.ui.main.FutureDialScreen
import br.com.drabemex.app.ui.main.MainScreen
import br.com.drabemex.app.ui.main.MainScreenStartRecording
import br.com.drabemex.app.ui.main.MainScreenViewModel
import br.com.drabemex.app.ui.main.SettingsDialog
import br.com.drabemex.app.update.AppUpdateState
import kotlinx.serialization.Serializable

/** The only screen of the navigation stack; serializable so the stack survives recreation. */
@Serializable
data object Main : NavKey

@Composable
fun DrabeMexApp() {
    val activity = LocalActivity.current as ComponentActivity
    val application = activity.application as DrabeMexApplication
    // The activity owns the view model, so it outlives configuration changes.
    val viewModel = remember(activity) {
        ViewModelProvider(
            activity,
            viewModelFactory {
                initializer {
                    MainScreenViewModel(
                        application.radioRepository,
                        application.topSongsRepository,
                        application.appUpdateRepository,
                        application.playbackController,
                        application.equalizerRepository,
                        application.bluetoothAutomationRepository,
                        application.recordingController,
                        application.recordingLibraryRepository,
                        application.recordingScheduleRepository,
                        application.scheduleCoordinator,
                        application.telemetryRepository,
                        application.dialRepository,
                    )
                }
            }
        )[MainScreenViewModel::class.java]
    }
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    var showSettings by rememberSaveable { mutableStateOf(false) }
    var showPlayer by rememberSaveable { mutableStateOf(false) }

    // The exact-alarm permission can change in the system settings while the app is away.
    LifecycleResumeEffect(viewModel) {
        viewModel.refreshExactAlarmPermission()
        onPauseOrDispose { }
    }

    // Recording runs as a foreground service, whose notification needs this permission first.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            viewModel.startRecording()
        } else {
            viewModel.reportRecordingError("Permita as notificações para gravar uma rádio.")
        }
    }
    val startRecording = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            MainScreenStartRecording(viewModel)()
        }
    }

    // Each message is shown once, then cleared through its own view-model call.
    LaunchedEffect(state.recording.message) {
        state.recording.message?.let { snackbarHostState.showSnackbar(it); viewModel.clearRecordingMessage() }
    }
    LaunchedEffect(state.scheduleMessage) {
        state.scheduleMessage?.let { snackbarHostState.showSnackbar(it); viewModel.clearScheduleMessage() }
    }
    LaunchedEffect(state.recordingsMessage) {
        state.recordingsMessage?.let { snackbarHostState.showSnackbar(it); viewModel.clearRecordingsMessage() }
    }
    LaunchedEffect(state.bluetoothAutomation.message) {
        state.bluetoothAutomation.message?.let { snackbarHostState.showSnackbar(it); viewModel.clearBluetoothMessage() }
    }

    if (state.dial.active) {
        FutureDialScreen(
            state = state,
            onNormalMode = { viewModel.setDialActive(false) },
            onBand = viewModel::setDialBand,
            onPoint = viewModel::setDialPoint,
            onKeepScreenOn = viewModel::setDialKeepScreenOn,
            onTune = { station -> viewModel.play(station) },
            onTogglePlayPause = viewModel::togglePlayPause,
            onNext = viewModel::nextRadio,
            onPrevious = viewModel::previousRadio,
            onFavorite = viewModel::toggleFavorite,
            onSettings = { showSettings = true },
            onStartRecording = startRecording,
            onStopRecording = viewModel::stopRecording,
            onRefresh = viewModel::refreshCatalog,
            snackbarHostState = snackbarHostState,
        )
    } else {
        MainScreen(
            state = state,
            viewModel = viewModel,
            snackbarHostState = snackbarHostState,
            onSettings = { showSettings = true },
            onOpenPlayer = { showPlayer = true },
        )
    }

    if (showSettings) {
        SettingsDialog(state = state, viewModel = viewModel, onDismiss = { showSettings = false })
    }
    if (showPlayer && (state.playback.hasMedia || state.recording.isActive)) {
        ExpandedPlayer(
            playback = state.playback,
            recording = state.recording,
            station = state.allStations.firstOrNull { it.id == state.playback.radioId },
            mode = state.navigationMode,
            onModeChange = viewModel::setNavigationMode,
            onPrevious = viewModel::previousRadio,
            onNext = viewModel::nextRadio,
            onTogglePlayPause = viewModel::togglePlayPause,
            onFavorite = viewModel::toggleFavorite,
            onStartRecording = startRecording,
            onStopRecording = viewModel::stopRecording,
            onDismiss = { showPlayer = false },
        )
    }
    AppUpdateDialog(
        update = state.appUpdate,
        onDownload = viewModel::downloadAppUpdate,
        onDismiss = viewModel::dismissAppUpdate,
        onInstall = { ready: AppUpdateState.Ready ->
            // The APK lies in the cache's updates folder, which file_paths.xml shares.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", ready.file)
            activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        },
    )
}
