/*
 * Pairs a parsed UpdateManifest with a flag marking the update mandatory.
 */
package br.com.drabemex.app.update

data class AvailableUpdate(
  val manifest: UpdateManifest,
  val mandatory: Boolean,
)
