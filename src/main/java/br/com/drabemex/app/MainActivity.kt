/*
 * Hosts the Compose navigation and starts two automations: auto-play on a fresh launch, and a
 * Bluetooth resume each time the activity becomes visible.
 */
package br.com.drabemex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MainNavigation()
        }
        // savedInstanceState is null only on a fresh creation, so recreation after rotation or
        // process restore does not run auto-play again.
        if (savedInstanceState == null) {
            lifecycleScope.launch {
                (application as DrabeMexApplication).autoPlayCoordinator.onFreshAppOpen()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        (application as DrabeMexApplication)
            .bluetoothAutomationRepository
            .resumeIfEnabled()
    }
}
