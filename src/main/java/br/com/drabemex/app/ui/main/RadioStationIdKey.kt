/*
 * Supplies each radio station's id string as the key that identifies it.
 */
package br.com.drabemex.app.ui.main

import br.com.drabemex.app.data.RadioStation

internal object RadioStationIdKey : (RadioStation) -> String {
    override fun invoke(station: RadioStation): String = station.id
}
