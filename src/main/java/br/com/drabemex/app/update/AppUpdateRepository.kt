/*
 * Exposes update state as a StateFlow, beside suspending check and download and a non-suspending
 * dismiss.
 */
package br.com.drabemex.app.update

import kotlinx.coroutines.flow.StateFlow

interface AppUpdateRepository {
  val state: StateFlow<AppUpdateState>

  suspend fun check()

  suspend fun download()

  fun dismiss()
}
