/*
 * App update against the update stubs (stubs/server.py), which offer the APK the build makes in
 * target/stubs/updates: the app's manifest with a higher version, signed with a test key.
 */
package br.com.drabemex.app.update

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import androidx.test.core.app.ApplicationProvider
import br.com.drabemex.app.StubServers
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Both shadows replace the framework classes for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppUpdateRepositoryTest.InstalledSigners::class, AppUpdateRepositoryTest.ReadFileDataSource::class])
class AppUpdateRepositoryTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Relative to the working directory; !! fails if the folder is missing and single() fails
     * unless it holds exactly one APK.
     */
    private val built = File("target/stubs/updates").listFiles { file -> file.name.endsWith(".apk") }!!.single()

    /**
     * The host's part: Robolectric's package manager answers hasSigningCertificate from the
     * signatures registered for the installed package.
     */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    class InstalledSigners : ShadowApplicationPackageManager() {
        // True only for a SHA-256 input whose bytes equal the SHA-256 digest of a signature
        // registered for the package; any other certificate type gives false.
        @Suppress("DEPRECATION")
        @Implementation
        protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean =
            type == PackageManager.CERT_INPUT_SHA256 &&
                RuntimeEnvironment.getApplication().packageManager
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures.orEmpty()
                    .any { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).contentEquals(certificate) }
    }

    /**
     * Robolectric cannot memory-map the APK (Android's DirectByteBuffer constructor), so the APK
     * signature verifier's file data source reads the bytes instead.
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    class ReadFileDataSource {
        /**
         * Robolectric injects the framework instance this shadow stands in for, whose private
         * fields are read below.
         */
        @RealObject
        private lateinit var source: Any

        /**
         * Reads a private field of that instance by reflection, on each call.
         */
        private fun field(name: String): Any? =
            source.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(source)

        @Implementation
        protected fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
            // Reads from the file's descriptor rather than a mapped buffer. For example, with
            // mFilePosition 0, offset 4096 and size 8192, the first read starts at 4096; if it
            // returns 1000 bytes, the next starts at 5096.
            val channel = FileInputStream(field("mFd") as FileDescriptor).channel
            val buffer = ByteBuffer.allocate(size)
            while (buffer.hasRemaining()) {
                // A positional read does not move the channel, so the position is rebuilt each
                // time; check fails if a read returns -1 at end of file or 0.
                check(channel.read(buffer, field("mFilePosition") as Long + offset + buffer.position()) > 0)
            }
            // Flips the buffer so the digester reads from byte 0 up to size.
            buffer.flip()
            // DataDigester is loaded through the digester's own class loader and its consume is
            // called by reflection.
            Class.forName("android.util.apk.DataDigester", false, digester.javaClass.classLoader)
                .getMethod("consume", ByteBuffer::class.java)
                .apply { isAccessible = true }
                .invoke(digester, buffer)
        }
    }

    @Suppress("DEPRECATION")
    @Before
    fun setUp() {
        // Resetting the stubs for each test clears the update folder that tamperedDownloadFails
        // points them to.
        StubServers.start()
        StubServers.control("reset")
        // The installed app is signed with the key that signed the update.
        val keys = KeyStore.getInstance("PKCS12")
        File("target/stubs/update-signer.p12").inputStream().use { keys.load(it, "changeit".toCharArray()) }
        // Registers the update key's certificate as the installed app's signature;
        // InstalledSigners hashes it when the repository asks.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures =
            arrayOf(Signature(keys.getCertificate("update").encoded))
    }

    @Test
    fun newerApkIsAvailableAndDownloadsVerifiedToReady() = runBlocking {
        val repository = DefaultAppUpdateRepository(context)
        repository.check()
        val available = repository.state.value as AppUpdateState.Available
        // Lower-case hex SHA-256 of the built APK, the form the manifest is expected to carry.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(built.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(sha256, available.update.manifest.sha256)
        assertEquals("https://updates.example/downloads/top-radios/android/${built.name}", available.update.manifest.url)
        assertTrue(available.update.manifest.versionCode > 1)

        repository.download()
        // On a wrong state, error reports which state was reached.
        val ready = repository.state.value.let { it as? AppUpdateState.Ready ?: error("$it") }
        assertTrue(ready.file.readBytes().contentEquals(built.readBytes()))
    }

    @Test
    fun tamperedDownloadFails() = runBlocking {
        val served = built.copyTo(File(folder.root, built.name))
        // Points the update stubs at the temporary folder, so the test can change the served file.
        StubServers.control("updates?dir=${folder.root.absolutePath}")
        val repository = DefaultAppUpdateRepository(context)
        repository.check()
        // The manifest was already read with the hash of the untouched copy, so one extra byte
        // makes the download fail its check.
        served.appendBytes(byteArrayOf(0))

        repository.download()
        val failed = repository.state.value as AppUpdateState.Failed
        assertEquals("O arquivo baixado não passou na verificação de integridade.", failed.message)
    }

    @Test
    fun equalOrOlderVersionGivesNothing() = runBlocking {
        val repository = DefaultAppUpdateRepository(context)
        repository.check()
        val offered = (repository.state.value as AppUpdateState.Available).update.manifest.versionCode
        // Makes the installed version equal to the offered one, and the second check must then
        // offer nothing.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = offered
        repository.check()
        assertEquals(AppUpdateState.Idle, repository.state.value)
    }
}
