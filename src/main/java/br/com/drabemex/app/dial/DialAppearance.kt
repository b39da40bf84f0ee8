/*
 * Lists the dial control sizes, each carrying a Portuguese display label.
 */
package br.com.drabemex.app.dial

enum class DialAppearance(val label: String) {
    AUTOMATIC("Automático"),
    COMPACT("Compacto"),
    EXPANDED("Ampliado")
}
