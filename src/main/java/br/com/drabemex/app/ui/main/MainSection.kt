/*
 * Main screen sections; the selected one steers filtering, refresh targets and loading indicators.
 */
package br.com.drabemex.app.ui.main

enum class MainSection {
    RADIOS,
    FAVORITES,
    TOP_SONGS,
    RECORDINGS,
    SCHEDULES
}
