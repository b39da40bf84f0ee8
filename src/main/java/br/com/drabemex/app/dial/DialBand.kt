/*
 * Lists the dial bands in the order the band selector shows them, each with its scale bounds and
 * the unit shown after a frequency.
 */
package br.com.drabemex.app.dial

enum class DialBand(val minimum: Double, val maximum: Double, val unit: String) {
    FM(76.0, 108.0, "MHz"),
    AM(530.0, 1710.0, "kHz")
}
