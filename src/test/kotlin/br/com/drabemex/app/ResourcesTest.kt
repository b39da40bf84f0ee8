/*
 * Checks that the resources aapt links reach the app at run time: the voice clip, the updater
 * switch and a Media3 effect shader under the fixed id that androidx/media3/effect/R.java holds.
 */
package br.com.drabemex.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun linkedResourcesLoad() {
        val resources = ApplicationProvider.getApplicationContext<DrabeMexApplication>().resources
        resources.openRawResource(R.raw.modo_offline).use { assertTrue(it.read() >= 0) }
        assertTrue(resources.getBoolean(R.bool.external_updater_enabled))
        val shader = resources.openRawResource(androidx.media3.effect.R.raw.fragment_shader_copy_es2)
            .bufferedReader().use { it.readText() }
        assertTrue(shader.contains("gl_FragColor"))
    }
}
