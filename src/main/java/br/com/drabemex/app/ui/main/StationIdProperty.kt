/*
 * Read-only property reference to RadioStation.id; get casts its receiver, so a non-RadioStation
 * argument throws ClassCastException.
 */
package br.com.drabemex.app.ui.main

import br.com.drabemex.app.data.RadioStation
import kotlin.jvm.internal.PropertyReference1Impl

private object StationIdProperty : PropertyReference1Impl(
    RadioStation::class.java,
    "id",
    "getId()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as RadioStation).id
    }
}
