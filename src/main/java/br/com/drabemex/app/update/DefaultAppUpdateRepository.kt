/*
 * Checks a remote JSON manifest for a newer build of the installed app, downloads the APK into the
 * cache directory, and verifies its SHA-256, package name, version code and signer before offering
 * it as ready. check() and download() both do their network work on the I/O dispatcher while
 * holding one mutex. Both report progress through a single StateFlow that moves from Idle to
 * Checking to Available, then through Downloading to Ready or Failed. download() acts only when
 * the current state carries an update, so a successful check() must come first. dismiss() resets
 * the state to Idle without taking the lock.
 */
package br.com.drabemex.app.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultAppUpdateRepository(
    context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val manifestUrl: String = MANIFEST_URL,
    private val enabled: Boolean = true
) : AppUpdateRepository {

    /**
     * Keeping the application context rather than the one passed in stops the repository from
     * holding on to an Activity.
     */
    private val appContext = context.applicationContext
    /**
     * Serializes check() and download() so their state writes never interleave; dismiss() writes
     * without it.
     */
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow<AppUpdateState>(AppUpdateState.Idle)
    override val state: StateFlow<AppUpdateState> = mutableState.asStateFlow()

    override suspend fun check() {
        // Disabled instances and packages whose name ends in ".internal" return at once and leave
        // the state as it was.
        if (!enabled || appContext.packageName.endsWith(".internal")) return
        mutex.withLock {
            mutableState.value = AppUpdateState.Checking
            // Any exception from the network, parsing or package lookup ends in Idle, as does a
            // null result meaning no newer version.
            runCatching { withContext(ioDispatcher) { loadAvailableUpdate() } }
                .onSuccess { update ->
                    mutableState.value = update?.let { AppUpdateState.Available(it) } ?: AppUpdateState.Idle
                }
                .onFailure {
                    // A failed check falls back to idle without reporting an error.
                    mutableState.value = AppUpdateState.Idle
                }
        }
    }

    override suspend fun download() {
        if (!enabled) return
        // Only Available and Failed carry an update, so after a failure a new download() retries
        // the same update. This read happens before the lock is taken.
        val update = when (val current = mutableState.value) {
            is AppUpdateState.Available -> current.update
            is AppUpdateState.Failed -> current.update
            else -> null
        } ?: return

        mutex.withLock {
            // A null percentage means progress is not known yet, or never will be if the server
            // sends no length.
            mutableState.value = AppUpdateState.Downloading(update, null)
            runCatching { withContext(ioDispatcher) { downloadAndVerify(update) } }
                .onSuccess { file ->
                    mutableState.value = AppUpdateState.Ready(update, file)
                }
                .onFailure { error ->
                    mutableState.value = AppUpdateState.Failed(
                        update = update,
                        message = error.message ?: "Não foi possível preparar a atualização."
                    )
                }
        }
    }

    override fun dismiss() {
        mutableState.value = AppUpdateState.Idle
    }

    private fun loadAvailableUpdate(): AvailableUpdate? {
        val connection = openGetConnection(manifestUrl)
        val manifest = try {
            // error() throws IllegalStateException, which check() turns into Idle; the finally
            // block still disconnects.
            if (connection.responseCode !in 200..299) {
                error("Manifesto respondeu HTTP ${connection.responseCode}.")
            }
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                reader.readText()
            }
            // The limit of 131072 bytes applies to the UTF-8 encoding of the text, checked after
            // the whole body has been read.
            if (body.toByteArray(Charsets.UTF_8).size > MAX_MANIFEST_BYTES) {
                error("Manifesto maior que o esperado.")
            }
            UpdateManifestParser.decode(body)
        } finally {
            connection.disconnect()
        }

        val installedVersionCode = installedVersionCode()
        // For example, installed 41 and manifest 42 gives an update, while manifest 41 gives null.
        // The update is mandatory when installed 41 is below a minimum of 42.
        if (manifest.versionCode <= installedVersionCode) return null

        return AvailableUpdate(
            manifest = manifest,
            mandatory = installedVersionCode < manifest.minimumVersionCode
        )
    }

    private fun installedVersionCode(): Long {
        val flags = signingFlags()
        val packageInfo = appContext.packageManager.getPackageInfo(
            appContext.packageName,
            flags
        )
        return packageInfo.packageVersionCode()
    }

    private fun downloadAndVerify(update: AvailableUpdate): File {
        val directory = File(appContext.cacheDir, UPDATE_DIRECTORY).apply { mkdirs() }
        val destination = File(directory, "Top-Radios-${update.manifest.versionName}.apk")
        val temporary = File(directory, "${destination.name}.part")
        // Deleting leftovers first means a stale file for the same version name can never be taken
        // for this download.
        temporary.delete()
        destination.delete()

        val connection = openGetConnection(update.manifest.url)
        try {
            if (connection.responseCode !in 200..299) {
                error("Download respondeu HTTP ${connection.responseCode}.")
            }
            // contentLengthLong is -1 when the length is unknown. takeIf turns that into null,
            // which skips the early size check and percent reporting.
            val totalBytes = connection.contentLengthLong.takeIf { it > 0L }
            if (totalBytes != null && totalBytes > MAX_APK_BYTES) {
                error("O APK está maior que o esperado.")
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var downloaded = 0L
            var lastPercent = -1
            connection.inputStream.use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloaded += read
                        // The running count enforces the limit even when the server sent no length
                        // or a wrong one.
                        if (downloaded > MAX_APK_BYTES) error("O APK está maior que o esperado.")
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        totalBytes?.let { total ->
                            val percent = ((downloaded * 100) / total).toInt().coerceIn(0, 100)
                            // State is published only when the whole percent changes, so there are
                            // at most 101 progress emissions, not one per buffer.
                            if (percent != lastPercent) {
                                lastPercent = percent
                                mutableState.value = AppUpdateState.Downloading(update, percent)
                            }
                        }
                    }
                }
            }
            // Each byte becomes two lowercase hex digits. The comparison ignores case, so the
            // manifest may use upper case.
            val actualSha = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actualSha.equals(update.manifest.sha256, ignoreCase = true)) {
                error("O arquivo baixado não passou na verificação de integridade.")
            }
            if (downloaded <= 0L) error("O arquivo de atualização está vazio.")
            // The .apk name is given only to a file whose hash has already matched.
            if (!temporary.renameTo(destination)) error("Não foi possível finalizar o arquivo de atualização.")
            // A failure here is caught below, which also deletes the renamed file.
            verifyApkIdentity(destination, update.manifest.versionCode)
            return destination
        } catch (error: Throwable) {
            temporary.delete()
            destination.delete()
            throw error
        } finally {
            connection.disconnect()
        }
    }

    private fun verifyApkIdentity(file: File, expectedVersionCode: Long) {
        val flags = signingFlags()
        // A file the package manager cannot parse yields null and is rejected.
        val archive = appContext.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: error("O arquivo não é um APK Android válido.")
        if (archive.packageName != appContext.packageName) {
            error("O pacote baixado não pertence ao Top Radios instalado.")
        }
        if (archive.packageVersionCode() != expectedVersionCode) {
            error("A versão do APK não confere com o manifesto.")
        }

        val archiveSigners = archive.currentSignatures()
        if (archiveSigners.isEmpty()) {
            error("O Android não conseguiu verificar a assinatura do APK baixado.")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Each archive signer is hashed with SHA-256 and checked against the installed
            // package; one match is enough.
            val hasInstalledSigner = archiveSigners.any { signature ->
                appContext.packageManager.hasSigningCertificate(
                    appContext.packageName,
                    MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()),
                    PackageManager.CERT_INPUT_SHA256
                )
            }
            if (!hasInstalledSigner) {
                error("A assinatura do APK não corresponde ao aplicativo instalado.")
            }
        } else {
            // Before P, the check needs at least one SHA-256 fingerprint shared by the installed
            // package's signatures and the archive's.
            val installedFingerprints = appContext.packageManager.getPackageInfo(
                appContext.packageName,
                flags
            ).signerHashes()
            val archiveFingerprints = archive.signerHashes()
            if (installedFingerprints.intersect(archiveFingerprints).isEmpty()) {
                error("A assinatura do APK não corresponde ao aplicativo instalado.")
            }
        }
    }

    // Newer releases request both the signing certificates and the legacy signatures.
    @Suppress("DEPRECATION")
    private fun signingFlags(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
        } else {
            PackageManager.GET_SIGNATURES
        }
    }

    @Suppress("DEPRECATION")
    private fun PackageInfo.currentSignatures(): Array<Signature> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Content signers are preferred when present and non-empty; otherwise the legacy
            // signatures array is used.
            signingInfo?.apkContentsSigners?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return signatures ?: emptyArray()
    }

    @Suppress("DEPRECATION")
    private fun PackageInfo.signerHashes(): Set<String> {
        // With a single signer, the certificate history is used, so earlier certificates of a
        // rotated key also give fingerprints.
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signingInfo
                ?.let { signingInfo ->
                    if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners
                    else signingInfo.signingCertificateHistory
                }
                ?.takeIf { it.isNotEmpty() }
                ?: signatures
        } else {
            signatures
        } ?: emptyArray()

        return signers
            .map { signature ->
                MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray())
                    .joinToString("") { byte -> "%02x".format(byte) }
            }
            .toSet()
    }

    private fun PackageInfo.packageVersionCode(): Long {
        // On P and later longVersionCode also includes versionCodeMajor in its upper bits; earlier
        // releases only expose the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            longVersionCode
        } else {
            @Suppress("DEPRECATION")
            versionCode.toLong()
        }
    }

    private fun openGetConnection(address: String): HttpURLConnection {
        // The cast fails for addresses whose scheme does not give an HttpURLConnection; callers
        // turn that exception into Idle or Failed.
        val connection = URL(address).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.setRequestProperty(
            "Accept",
            "application/json, application/vnd.android.package-archive"
        )
        // Asks caches to revalidate, so a newly published manifest or APK is fetched rather than
        // an older copy.
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("User-Agent", "DrabeMex-Android updater")
        return connection
    }

    companion object {
        const val MANIFEST_URL = "https://app-updates.example/downloads/android/latest.json"
        private const val UPDATE_DIRECTORY = "updates"
        private const val CONNECT_TIMEOUT_MS = 8_000
        /**
         * This timeout applies to each blocking read, not to the whole download.
         */
        private const val READ_TIMEOUT_MS = 30_000
        private const val MAX_MANIFEST_BYTES = 128 * 1024
        /**
         * 150 MiB, that is 157286400 bytes, checked against both the announced length and the
         * running byte count.
         */
        private const val MAX_APK_BYTES = 150L * 1024L * 1024L
    }
}
