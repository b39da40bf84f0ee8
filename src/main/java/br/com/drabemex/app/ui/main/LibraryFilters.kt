package br.com.drabemex.app.ui.main

/**
 * As a data class, instances with equal fields compare equal and share a hash code.
 */
private data class LibraryFilters(
    val query: String,
    val sort: RadioSort,
    val type: RadioTypeFilter,
    val section: MainSection,
)
