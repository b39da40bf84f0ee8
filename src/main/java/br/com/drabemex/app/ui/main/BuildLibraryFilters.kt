package br.com.drabemex.app.ui.main

/**
 * This is a one-to-one mapping: each argument becomes the same-named LibraryFilters field.
 */
private fun buildLibraryFilters(
  query: String,
  sort: RadioSort,
  type: RadioTypeFilter,
  section: MainSection
): LibraryFilters = LibraryFilters(
  query = query,
  sort = sort,
  type = type,
  section = section
)
