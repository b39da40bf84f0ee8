/*
 * Closed set of update states: Available, Downloading, Ready and Failed carry the AvailableUpdate,
 * which only Failed may leave null, and Ready adds the file.
 */
package br.com.drabemex.app.update

import java.io.File

sealed interface AppUpdateState {
  data object Idle : AppUpdateState
  data object Checking : AppUpdateState

  data class Available(
    val update: AvailableUpdate,
  ) : AppUpdateState

  data class Downloading(
    val update: AvailableUpdate,
    val progress: Int?,
  ) : AppUpdateState

  data class Ready(
    val update: AvailableUpdate,
    val file: File,
  ) : AppUpdateState

  data class Failed(
    val update: AvailableUpdate?,
    val message: String,
  ) : AppUpdateState
}
