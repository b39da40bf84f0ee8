/*
 * Lists the dial logo placements, each carrying a Portuguese display label.
 */
package br.com.drabemex.app.dial

enum class DialLogoStyle(val label: String) {
    BESIDE("Ao lado das informações"),
    BACKGROUND("Ao fundo com máscara")
}
