/*
 * Holds one immutable snapshot of the dial settings, with defaults that match the fallbacks the
 * repository uses.
 */
package br.com.drabemex.app.dial

data class DialSettings(
    val active: Boolean = false,
    val band: DialBand = DialBand.FM,
    val point: DialPoint = DialPoint(),
    val regionLabel: String = "Brasil",
    val stationId: String? = null,
    val keepScreenOn: Boolean = false,
    val appearance: DialAppearance = DialAppearance.AUTOMATIC,
    val logoStyle: DialLogoStyle = DialLogoStyle.BESIDE
)
