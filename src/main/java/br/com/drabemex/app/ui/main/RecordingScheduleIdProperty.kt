/*
 * Read-only property reference to RecordingSchedule.id; get casts its receiver, so passing
 * anything other than a RecordingSchedule throws ClassCastException.
 */
package br.com.drabemex.app.ui.main

import br.com.drabemex.app.schedule.RecordingSchedule
import kotlin.jvm.internal.PropertyReference1Impl

private object RecordingScheduleIdProperty : PropertyReference1Impl(
    RecordingSchedule::class.java,
    "id",
    "getId()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as RecordingSchedule).id
    }
}
