/*
 * Keeps the offline-continuity and voice-announcement switches in private shared preferences and
 * mirrors them in state flows that observers read. status and playbackSource live only in memory
 * and start as null for each instance.
 */
package br.com.drabemex.app.playback

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class OfflineSettings(context: Context) {
    private val preferences = context.getSharedPreferences("offline-continuity", Context.MODE_PRIVATE)
    private val mutableEnabled = MutableStateFlow(preferences.getBoolean("enabled", false))
    /**
     * Announcements default to on, while continuity itself defaults to off.
     */
    private val mutableAnnouncementsEnabled = MutableStateFlow(preferences.getBoolean("voice-announcements-enabled", true))
    val enabled = mutableEnabled.asStateFlow()
    val announcementsEnabled = mutableAnnouncementsEnabled.asStateFlow()
    val status = MutableStateFlow<String?>(null)
    internal val playbackSource = MutableStateFlow<ContinuitySource?>(null)

    /**
     * Both steps are needed: apply() persists asynchronously across restarts, while the flow
     * update reaches collectors immediately.
     */
    fun setEnabled(value: Boolean) {
        preferences.edit().putBoolean("enabled", value).apply()
        mutableEnabled.value = value
    }

    fun setAnnouncementsEnabled(value: Boolean) {
        preferences.edit().putBoolean("voice-announcements-enabled", value).apply()
        mutableAnnouncementsEnabled.value = value
    }
}
