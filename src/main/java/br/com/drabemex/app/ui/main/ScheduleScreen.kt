/*
 * The schedules section: the exact-alarm warning while the permission is missing, the button for
 * a new schedule, the weekly schedules as cards, and the editor and delete dialogs. The cards'
 * callbacks only store the schedule in the section's request holders; the dialogs read those.
 */
package br.com.drabemex.app.ui.main

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.schedule.RecordingSchedule
import br.com.drabemex.app.ui.main.ComposableSingletonsScheduleScreenKt as Slots

/** ISO weekday numbers (1 = Monday) with their short Portuguese names. */
private val WEEKDAYS = listOf(1 to "Seg", 2 to "Ter", 3 to "Qua", 4 to "Qui", 5 to "Sex", 6 to "Sáb", 7 to "Dom")

/**
 * The two request holders are the section's only dialog state. A non-null editorRequest shows the
 * editor, a non-null deleteRequest shows the remove confirmation, and each dialog clears its
 * holder before any view-model call.
 */
@Composable
fun ScheduleLibrary(state: MainScreenUiState, viewModel: MainScreenViewModel) {
    val context = LocalContext.current
    val schedules = state.schedules
    val editorRequest = remember { mutableStateOf<ScheduleEditorRequest?>(null) }
    val deleteRequest = remember { mutableStateOf<RecordingSchedule?>(null) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The warning card shows only while exact alarms are not allowed. Its button opens the
        // system screen for ACTION_REQUEST_SCHEDULE_EXACT_ALARM with this app's package, and the
        // card goes away once state reports the permission.
        if (!state.canScheduleExactAlarms) {
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Para gravar no horário escolhido, o Android precisa permitir alarmes e lembretes.")
                        Button(
                            onClick = {
                                context.startActivity(
                                    Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
                                )
                            },
                            content = Slots.allowAlarmsButtonContent
                        )
                    }
                }
            }
        }
        // The new-schedule button stores a ScheduleEditorRequest made with no arguments, and the
        // editor takes its schedule from request.schedule.
        item {
            Button(onClick = { editorRequest.value = ScheduleEditorRequest() }, content = Slots.newScheduleButtonContent)
        }
        // The empty message appears below the button whenever the list is empty, without waiting
        // for a first load.
        if (schedules.isEmpty()) {
            item(content = Slots.emptySchedulesItem)
        }
        // Schedule ids are the list keys and must be unique.
        items(schedules.size, key = { index -> schedules[index].id }) { index ->
            val schedule = schedules[index]
            ScheduleCard(
                schedule = schedule,
                onEnabledChange = ScheduleEnabledToggle(viewModel::setScheduleEnabled, schedule),
                onEdit = OpenScheduleEditorClick(schedule, editorRequest),
                onDelete = DeleteRequestClick(schedule, deleteRequest),
            )
        }
    }
    // The editor picks from state.allStations, not the radios section's filtered list, so a search
    // there does not narrow the picker. Create and update both close the editor before calling the
    // view model.
    editorRequest.value?.let { request ->
        ScheduleEditorDialog(
            schedule = request.schedule,
            stations = state.allStations,
            onDismiss = { editorRequest.value = null },
            onCreate = { station, startMinute, endMinute, days ->
                editorRequest.value = null
                viewModel.createSchedule(station, startMinute, endMinute, days)
            },
            onUpdate = { schedule ->
                editorRequest.value = null
                viewModel.updateSchedule(schedule)
            }
        )
    }
    // Removal goes by schedule id; cancel and outside taps only clear the holder.
    deleteRequest.value?.let { schedule ->
        AlertDialog(
            onDismissRequest = { deleteRequest.value = null },
            title = Slots.removeDialogTitle,
            text = { Text(schedule.radioName) },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteRequest.value = null
                        viewModel.deleteSchedule(schedule.id)
                    },
                    content = Slots.confirmRemoveButtonContent
                )
            },
            dismissButton = { TextButton(onClick = { deleteRequest.value = null }, content = Slots.cancelRemoveButtonContent) }
        )
    }
}

/**
 * The card only shows the schedule and reports actions. The switch is driven by schedule.enabled,
 * so it flips only once the change comes back in state.
 */
@Composable
fun ScheduleCard(
    schedule: RecordingSchedule,
    onEnabledChange: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(schedule.radioName, style = MaterialTheme.typography.titleMedium)
                Text("${formatMinute(schedule.startMinute)} – ${formatMinute(schedule.endMinute)}")
                // Days are listed in WEEKDAYS order, not the set's order, and numbers outside 1..7
                // are dropped. For example, {5, 1} gives "Seg Sex".
                Text(
                    WEEKDAYS.filter { it.first in schedule.daysOfWeek }.joinToString(" ") { it.second },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // The last-run line appears only when the schedule carries a message.
                schedule.lastRunMessage?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
            Switch(checked = schedule.enabled, onCheckedChange = onEnabledChange)
            IconButton(onClick = onEdit, content = Slots.editScheduleIcon)
            IconButton(onClick = onDelete, content = Slots.deleteScheduleIcon)
        }
    }
}

@Composable
fun EmptySchedules() {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Nenhum agendamento", style = MaterialTheme.typography.titleMedium)
        Text(
            "Programe uma rádio para ser gravada nos dias e horários escolhidos.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Edits [schedule], or makes a new one when it is null: the station (from a searchable list),
 * start and end as HH:MM, and the weekdays.
 */
@Composable
private fun ScheduleEditorDialog(
    schedule: RecordingSchedule?,
    stations: List<RadioStation>,
    onDismiss: () -> Unit,
    onCreate: (RadioStation, Int, Int, Set<Int>) -> Unit,
    onUpdate: (RecordingSchedule) -> Unit,
) {
    // The station is looked up by the schedule's radioId among the given stations. It is null for
    // a new schedule or when that station is missing from the list, and Save stays disabled until
    // one is picked.
    val selectedStation = remember { mutableStateOf(stations.firstOrNull { it.id == schedule?.radioId }) }
    // The station picker starts open only for a new schedule.
    val pickerOpen = remember { mutableStateOf(schedule == null) }
    val stationSearch = remember { mutableStateOf("") }
    // New schedules default to 08:00–09:00; an existing one starts from its stored minutes.
    var start by remember { mutableStateOf(formatMinute(schedule?.startMinute ?: 8 * 60)) }
    var end by remember { mutableStateOf(formatMinute(schedule?.endMinute ?: 9 * 60)) }
    // A new schedule starts with no days, and Save does not require any.
    var days by remember { mutableStateOf(schedule?.daysOfWeek ?: emptySet()) }
    // Both times are parsed on every recomposition. A null result marks that field as an error and
    // disables Save.
    val startMinute = parseMinute(start)
    val endMinute = parseMinute(end)
    val station = selectedStation.value
    // The confirm handler repeats the enabled check and returns early, so onCreate and onUpdate
    // are only ever called with a station and both times parsed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (schedule == null) "Novo agendamento" else "Editar agendamento") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { pickerOpen.value = !pickerOpen.value }, modifier = Modifier.fillMaxWidth()) {
                    Text(station?.name ?: "Escolher rádio")
                }
                if (pickerOpen.value) {
                    OutlinedTextField(
                        value = stationSearch.value,
                        onValueChange = { stationSearch.value = it },
                        placeholder = Slots.searchRadioPlaceholder,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The list is re-filtered only when the stations or the search text change. It
                    // uses the trimmed text, sorted by name across all types.
                    val filtered = remember(stations, stationSearch.value) {
                        filterAndSortStations(stations, stationSearch.value.trim(), RadioSort.NAME, RadioTypeFilter.ALL, false)
                    }
                    val itemContent = ScheduleEditorDialogItemContent(filtered, selectedStation, pickerOpen, stationSearch)
                    // The list is capped at 240 dp, so the time fields and weekday chips below
                    // stay in view inside the dialog.
                    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
                        items(filtered.size, key = { index -> filtered[index].id }) { index ->
                            itemContent(this, index)
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = start,
                        onValueChange = { start = it },
                        label = { Text("Início") },
                        isError = startMinute == null,
                        singleLine = true,
                        modifier = Modifier.weight(1f)
                    )
                    OutlinedTextField(
                        value = end,
                        onValueChange = { end = it },
                        label = { Text("Fim") },
                        isError = endMinute == null,
                        singleLine = true,
                        modifier = Modifier.weight(1f)
                    )
                }
                // FlowRow wraps the seven chips onto more lines when the dialog is narrow, and
                // each tap adds or removes that day from the set.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    WEEKDAYS.forEach { (day, label) ->
                        FilterChip(
                            selected = day in days,
                            onClick = { days = if (day in days) days - day else days + day },
                            label = { Text(label) }
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (station == null || startMinute == null || endMinute == null) return@TextButton
                    if (schedule == null) {
                        onCreate(station, startMinute, endMinute, days)
                    } else {
                        // Only the station fields, times and days are replaced. copy keeps the
                        // schedule's id, enabled flag and every other field as they were.
                        onUpdate(
                            schedule.copy(
                                radioId = station.id,
                                radioName = station.name,
                                streamUrl = station.streamUrl,
                                dialLabel = station.dialLabel,
                                locationLabel = station.locationLabel,
                                logoUrl = station.logoUrl,
                                startMinute = startMinute,
                                endMinute = endMinute,
                                daysOfWeek = days,
                            )
                        )
                    }
                },
                enabled = station != null && startMinute != null && endMinute != null,
                content = Slots.saveButtonContent
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = Slots.cancelEditButtonContent) }
    )
}

/**
 * Turns minutes since midnight into zero-padded "HH:MM", so 510 gives "08:30".
 */
private fun formatMinute(minute: Int): String = "%02d:%02d".format(minute / 60, minute % 60)

/** "HH:MM" (or "H:MM") to minutes since midnight; null for anything else. */
private fun parseMinute(value: String): Int? {
    // Trimming first lets " 7:05 " parse: it splits into "7" and "05", which gives 425.
    val parts = value.trim().split(":")
    val hour = parts.getOrNull(0)?.toIntOrNull() ?: return null
    val minute = parts.getOrNull(1)?.toIntOrNull() ?: return null
    // The size check runs after both parts parse, so "8:00:00" is rejected here, while "8" has
    // already failed for lacking a minute. "24:00" and "7:60" fail the ranges.
    if (parts.size != 2 || hour !in 0..23 || minute !in 0..59) return null
    return hour * 60 + minute
}
