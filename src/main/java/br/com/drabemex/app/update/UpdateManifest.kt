/*
 * Serializable update manifest: the "version" key fills versionName, and a missing
 * minimumVersionCode decodes as 0.
 */
package br.com.drabemex.app.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateManifest(
  @SerialName("version")
  val versionName: String,
  val versionCode: Long,
  val notes: String,
  val pubDate: String,
  val url: String,
  val sha256: String,
  val minimumVersionCode: Long = 0,
)
