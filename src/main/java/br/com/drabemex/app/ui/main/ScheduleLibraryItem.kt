/*
 * Renders one entry in a lazy list of recording schedules. invoke reads the schedule at the given
 * index and builds three callbacks: toggle enabled, request edit and request delete. Each callback
 * is cached in the composer and rebuilt only when the values it captures change, and all three are
 * handed to ScheduleCard. Edit and delete take no action themselves; they only store the schedule
 * in the MutableState holders passed in, leaving the response to whatever reads them.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import br.com.drabemex.app.schedule.RecordingSchedule

/**
 * items is indexed directly by the lazy list index. Every entry shares the same onSetEnabled
 * function and the same two state holders.
 */
class ScheduleLibraryItem(
    val items: List<RecordingSchedule>,
    val onSetEnabled: (RecordingSchedule, Boolean) -> Unit,
    val editorRequest: MutableState<RecordingSchedule?>,
    val deleteRequest: MutableState<RecordingSchedule?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // dirty starts as the caller's flags and gains bits for each argument whose status the
        // caller left open.
        var dirty: Int = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Record whether the scope and index arguments changed
        if ((changed and 6) == 0) {
            // Both scope bits are clear, so the composer itself compares scope: it adds 4 when
            // scope changed and 2 when it did not.
            dirty = dirty or (if (composer.changed(
                    scope
                )
            ) 4 else 2)
        }
        // The index works the same way in the next bit pair: 32 when it changed, 16 when it did
        // not.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(
                    index
                )
            ) 32 else 16)
        }
        // Take changed = 0 with scope and index both unchanged: dirty becomes 2 or 16 = 18, and 18
        // and 147 = 18, which is not 146, so the body runs. Bit 128 is never added here, so dirty
        // reaches 146 only if the caller's flags already carry 128 with bit 1 clear.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // List.get throws if index falls outside items, so the index must stay within the
            // list's bounds.
            val schedule: RecordingSchedule = items.get(index)
            // This fixed-key group wraps the entry's cached slots and must be closed by the
            // endReplaceGroup after ScheduleCard.
            composer.startReplaceGroup(-1861432495)
            sourceInformation(
                composer,
                "CN(schedule)*131@5346L33,132@5400L51,133@5474L28,129@5280L233:ScheduleScreen.kt#vk58ee"
            )
            // Remembered callbacks are recreated only when their captured values change
            sourceInformationMarkerStart(composer, -475686294, "CC(remember):ScheduleScreen.kt#9igjgp")
            // The three remember blocks must run in the same order every time, because the
            // composer matches cached values by position. This callback is rebuilt if either
            // onSetEnabled or the schedule instance differs. For example, the same schedule with a
            // new onSetEnabled still gets a new callback.
            val enabledChangeInvalid: Boolean =
                composer.changed(onSetEnabled)
                .or(composer.changedInstance(schedule))
            val rememberedEnabledChange: Any? = composer.rememberedValue()
            val onEnabledChange: Function1<Boolean, Unit>
            // Composer.Empty means this slot has no cached value yet, as on the entry's first
            // composition.
            if (enabledChangeInvalid || rememberedEnabledChange === Composer.Empty) {
                onEnabledChange = object : Function1<Boolean, Unit> {
                    override fun invoke(enabled: Boolean) {
                        onSetEnabled.invoke(schedule, enabled)
                    }
                }
                composer.updateRememberedValue(onEnabledChange)
            } else {
                onEnabledChange = rememberedEnabledChange as Function1<Boolean, Unit>
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -475684548, "CC(remember):ScheduleScreen.kt#9igjgp")
            // The edit callback is rebuilt only when the schedule instance differs.
            val editInvalid: Boolean = composer.changedInstance(schedule)
            val rememberedEdit: Any? = composer.rememberedValue()
            val onEdit: Function0<Unit>
            if (editInvalid || rememberedEdit === Composer.Empty) {
                onEdit = object : Function0<Unit> {
                    override fun invoke() {
                        // Writing the MutableState value notifies anything that reads
                        // editorRequest.
                        editorRequest.value = schedule
                    }
                }
                composer.updateRememberedValue(onEdit)
            } else {
                onEdit = rememberedEdit as Function0<Unit>
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -475682203, "CC(remember):ScheduleScreen.kt#9igjgp")
            val deleteInvalid: Boolean = composer.changedInstance(schedule)
            val rememberedDelete: Any? = composer.rememberedValue()
            val onDelete: Function0<Unit>
            if (deleteInvalid || rememberedDelete === Composer.Empty) {
                onDelete = object : Function0<Unit> {
                    override fun invoke() {
                        // The delete request uses the same pattern with its own holder, so the
                        // edit and delete requests never overwrite each other.
                        deleteRequest.value = schedule
                    }
                }
                composer.updateRememberedValue(onDelete)
            } else {
                onDelete = rememberedDelete as Function0<Unit>
            }
            sourceInformationMarkerEnd(composer)
            // The final 0 passes no change information, so ScheduleCard compares its arguments
            // itself.
            ScheduleCard(
                schedule,
                onEnabledChange,
                onEdit,
                onDelete,
                composer,
                0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping keeps the card from the previous composition without reading items again.
            composer.skipToGroupEnd()
        }
    }
}
