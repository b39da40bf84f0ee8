package br.com.drabemex.app.ui.main

/**
 * Declaration order sets ordinal and entries order, so reordering changes both.
 */
internal enum class RadioTypeFilter { ALL, FM, WEB }
