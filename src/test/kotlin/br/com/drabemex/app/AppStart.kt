/*
 * The app's start on this machine (README: `mvn test -Dtest=AppStart`): the stub servers come up,
 * Robolectric stands in for the device, creates DrabeMexApplication and launches MainActivity as
 * Android would, binding the playback service when the app asks for it. Once the catalog has
 * loaded and the UI has settled, it prints the texts on the screen and writes
 * target/start-screen.png. Its name keeps it out of the default test run.
 */
package br.com.drabemex.app

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import br.com.drabemex.app.playback.bindPlaybackService
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        StubServers.start()
        val app = ApplicationProvider.getApplicationContext<DrabeMexApplication>()
        val service = bindPlaybackService(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            val deadline = System.currentTimeMillis() + 30_000
            while (app.radioRepository.state.value.stations.isEmpty() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(10)
            }
            rule.waitForIdle()
            val texts = mutableListOf<String>()
            fun collect(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
                node.children.forEach(::collect)
            }
            // The screen and each window over it, such as a dialog.
            rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::collect)
            println(texts.joinToString("\n", "--- Tela ---\n", "\n------------"))
            val png = File("target/start-screen.png")
            png.outputStream().use { rule.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Captura: ${png.absolutePath}")
        }
        service.destroy()
    }
}
