/*
 * Decodes a JSON update manifest and accepts it only when every field passes format checks and the
 * download URL matches the expected HTTPS host and APK path. The `decode` method runs validation
 * right after deserialization, and the accepted manifest is returned with its hash lowercased.
 */
package br.com.drabemex.app.update

import java.net.URI

import kotlinx.serialization.json.Json

internal object UpdateManifestParser {
    private const val DOWNLOAD_PATH = "/downloads/top-radios/android/"
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    fun decode(payload: String): UpdateManifest =
        json.decodeFromString(UpdateManifest.serializer(), payload).validated()

    /**
     * Any URI parse error, or a missing path, is caught by runCatching and yields false instead of
     * an exception.
     */
    internal fun isOfficialDownloadUrl(value: String): Boolean = runCatching {
        val uri = URI(value)
        uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals("updates.example", ignoreCase = true) &&
            uri.path.startsWith(DOWNLOAD_PATH) &&
            uri.path.endsWith(".apk") &&
            uri.query == null &&
            uri.fragment == null
    }.getOrDefault(false)

    private fun UpdateManifest.validated(): UpdateManifest {
        require(versionName.matches(Regex("^\\d+\\.\\d+\\.\\d+$"))) { "Versão do manifesto inválida." }
        require(versionCode > 0L) { "Código de versão inválido." }
        require(notes.isNotBlank()) { "Notas da versão ausentes." }
        require(sha256.matches(Regex("^[a-fA-F0-9]{64}$"))) { "SHA-256 do APK inválido." }
        require(isOfficialDownloadUrl(url)) { "O manifesto aponta para um endereço não oficial." }
        require(minimumVersionCode >= 0L) { "Versão mínima inválida." }
        // Lowercasing runs after the hex check, so the returned hash is always 64 lowercase hex
        // characters.
        return copy(sha256 = sha256.lowercase())
    }
}
