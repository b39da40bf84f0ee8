/*
 * Keeps the list of saved audio recordings in a StateFlow and carries out rename, delete and trim
 * on them. On Android 10 (Q) and later it reads and writes MediaStore audio rows under Music/Top
 * Radios and watches that collection with a ContentObserver. On older versions it works on plain
 * files in the app's external music folder. Each rename, delete or trim does its I/O first and
 * then calls refresh, which reloads everything under a mutex and replaces the state. Callers are
 * expected to call initialize first so the observer is registered and the first load runs.
 */
package br.com.drabemex.app.recording

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.ContentObserver
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultRecordingLibraryRepository(context: Context) : RecordingLibraryRepository {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps the scope alive when one observer-launched refresh fails, so later
     * change notifications can still launch new refreshes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes refreshes so an observer-triggered reload and one that follows a rename, delete
     * or trim cannot interleave their writes to mutableState.
     */
    private val refreshMutex = Mutex()
    private val mutableState = MutableStateFlow(RecordingLibraryState())
    /**
     * Set once registration has happened, so repeated initialize calls register the observer only
     * once.
     */
    private var observing = false

    override val state: StateFlow<RecordingLibraryState> = mutableState.asStateFlow()

    override suspend fun initialize() {
        // The observer exists only on Q and later. Below Q, folder changes show up only through
        // refresh. Passing true for descendants makes changes to individual item URIs
        // (collection/id) fire as well.
        if (!observing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            observing = true
            appContext.contentResolver.registerContentObserver(
                mediaCollection(),
                true,
                mediaObserver,
            )
        }
        // Only the first initialize loads, even if that load fails. Later calls rely on the
        // observer or explicit refresh.
        if (!mutableState.value.initialized) {
            refresh()
        }
    }

    override suspend fun refresh() {
        refreshMutex.withLock {
            // Publishes the loading flag and clears any earlier error before the load starts, so
            // collectors can show progress.
            mutableState.value = mutableState.value.copy(refreshing = true, errorMessage = null)
            // runCatching turns any loading exception into a failure branch, so refresh itself
            // does not throw for read errors.
            val result = runCatching { withContext(Dispatchers.IO) { loadRecordings() } }
            // On success a new RecordingLibraryState is built with only items and initialized set,
            // so every other field takes the constructor's defaults. Items are ordered newest
            // first by recordedAt.
            result
                .onSuccess { recordings ->
                    mutableState.value =
                        RecordingLibraryState(
                            items = recordings.sortedByDescending { it.recordedAt },
                            initialized = true,
                        )
                }
                .onFailure {
                    // On failure the previous items are kept. initialized is still set, so
                    // initialize will not retry the load, and a user-facing message is stored.
                    mutableState.value =
                        mutableState.value.copy(
                            initialized = true,
                            refreshing = false,
                            errorMessage = "Não foi possível ler as gravações salvas.",
                        )
                }
        }
    }

    override suspend fun rename(recording: RecordingItem, title: String) {
        // If the derived name equals the current one, the method throws before any I/O and refresh
        // is not run.
        val displayName = RecordingFiles.renamedDisplayName(title, recording.displayName)
        if (displayName == recording.displayName) {
            throw IllegalArgumentException("Escolha um nome diferente para a gravação.")
        }
        withContext(Dispatchers.IO) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply { put(MediaStore.Audio.Media.DISPLAY_NAME, displayName) }
                // Any count other than exactly one updated row is treated as a failure; error()
                // throws IllegalStateException.
                val updated = appContext.contentResolver.update(recording.uri, values, null, null)
                if (updated != 1) error("Não foi possível renomear esta gravação.")
            } else {
                val source = requireLegacyFile(recording)
                // The file is renamed in place inside its current folder; renameTo returning false
                // becomes an exception.
                val target = File(source.parentFile, displayName)
                if (!source.renameTo(target)) error("Não foi possível renomear esta gravação.")
            }
        }
        // Reached only when the I/O succeeded. A thrown error skips the reload and propagates to
        // the caller.
        refresh()
    }

    override suspend fun delete(recording: RecordingItem) {
        withContext(Dispatchers.IO) {
            val deleted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Success means exactly one row was removed from MediaStore. Below Q it means
                // File.delete returned true.
                appContext.contentResolver.delete(recording.uri, null, null) == 1
            } else {
                requireLegacyFile(recording).delete()
            }
            if (!deleted) error("Não foi possível excluir esta gravação.")
        }
        refresh()
    }

    override suspend fun trim(recording: RecordingItem, startMs: Long, endMs: Long) {
        // Checks the range against the stored duration before any cache file or export is created.
        requireValidTrim(recording.durationMs, startMs, endMs)
        // A random UUID gives each call its own cache file, so concurrent trims do not overwrite
        // each other's output.
        val temporaryOutput =
            File(appContext.cacheDir, "top-radios-cut-${UUID.randomUUID()}.m4a")
        try {
            exportTrim(
                source = recording.uri,
                startMs = startMs,
                endMs = endMs,
                destination = temporaryOutput,
            )
            withContext(Dispatchers.IO) {
                saveTrimmedRecording(
                    cacheFile = temporaryOutput,
                    radioName = recording.radioName,
                )
            }
            refresh()
        } finally {
            // Runs on success, on failure and on cancellation, so the cache copy never outlives
            // the call.
            temporaryOutput.delete()
        }
    }

    private fun loadRecordings(): List<RecordingItem> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) loadFromMediaStore()
        else loadFromLegacyFolder()

    private fun loadFromMediaStore(): List<RecordingItem> {
        val collection = mediaCollection()
        val projection =
            arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.DATE_MODIFIED,
            )
        // LIKE with a trailing % matches Music/Top Radios, its trailing-slash form and any
        // subfolder. IS_PENDING = 0 hides rows still being written, such as a trim copy from
        // saveTrimmedRecording.
        val selection =
            "${MediaStore.Audio.Media.RELATIVE_PATH} LIKE ? AND " +
                "${MediaStore.Audio.Media.IS_PENDING} = 0"
        val args = arrayOf("${Environment.DIRECTORY_MUSIC}/Top Radios%")
        val rows = mutableListOf<RecordingItem>()
        // A null cursor leaves rows empty, so the load yields an empty list rather than failing.
        appContext.contentResolver.query(
            collection,
            projection,
            selection,
            args,
            "${MediaStore.Audio.Media.DATE_ADDED} DESC, ${MediaStore.Audio.Media._ID} DESC",
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
            val mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
            val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val addedColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)
            val modifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                val uri = ContentUris.withAppendedId(collection, id)
                // Rows without a display name are skipped entirely.
                val displayName = cursor.getString(nameColumn) ?: continue
                val mimeType = cursor.getString(mimeColumn) ?: mimeTypeFromName(displayName)
                val providerDuration = cursor.getLong(durationColumn)
                // A provider duration of 0 or less falls back to reading the file with
                // MediaMetadataRetriever, one retriever per such row.
                val duration = providerDuration.takeIf { it > 0L } ?: readDuration(uri)
                // DATE_ADDED is in seconds and is converted to milliseconds; for example
                // 1_700_000_000 becomes 1_700_000_000_000. A zero value falls back to
                // DATE_MODIFIED.
                val recordedAt =
                    (cursor.getLong(addedColumn) * 1_000L).takeIf { it > 0L }
                        ?: (cursor.getLong(modifiedColumn) * 1_000L)
                rows +=
                    RecordingItem(
                        id = "media:$id",
                        uri = uri,
                        displayName = displayName,
                        radioName = recordingRadioName(displayName),
                        recordedAt = recordedAt,
                        durationMs = duration,
                        sizeBytes = cursor.getLong(sizeColumn),
                        mimeType = mimeType,
                        formatLabel = recordingFormatLabel(displayName, mimeType),
                    )
            }
        }
        return rows
    }

    private fun loadFromLegacyFolder(): List<RecordingItem> {
        // Falls back to internal filesDir when external storage is unavailable. This is the same
        // folder that saveTrimmedRecording writes to below Q.
        val folder =
            (appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: appContext.filesDir)
                .resolve("Top Radios")
        // listFiles returns null when the folder does not exist, which orEmpty turns into an empty
        // list. Subdirectories are filtered out.
        return folder.listFiles()
            .orEmpty()
            .asSequence()
            .filter { it.isFile }
            .map { file ->
                val mimeType = mimeTypeFromName(file.name)
                RecordingItem(
                    id = "file:${file.absolutePath}",
                    uri = Uri.fromFile(file),
                    displayName = file.name,
                    radioName = recordingRadioName(file.name),
                    recordedAt = recordingTimestamp(file.name) ?: file.lastModified(),
                    durationMs = readDuration(Uri.fromFile(file)),
                    sizeBytes = file.length(),
                    mimeType = mimeType,
                    formatLabel = recordingFormatLabel(file.name, mimeType),
                )
            }
            .toList()
    }

    /**
     * Any failure, including setDataSource on an unreadable URI or a missing or non-numeric
     * duration key, yields 0.
     */
    private fun readDuration(uri: Uri): Long =
        runCatching {
            // release() rather than use {}: the retriever is AutoCloseable only from Android 10.
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(appContext, uri)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L
            } finally {
                retriever.release()
            }
        }.getOrDefault(0L)

    /**
     * Bridges Transformer's listener callbacks into a suspend call that returns when the clipped
     * export has finished writing to destination.
     */
    private suspend fun exportTrim(
        source: Uri,
        startMs: Long,
        endMs: Long,
        destination: File,
    ) = suspendCancellableCoroutine<Unit> { continuation ->
        val item =
            MediaItem.Builder()
                .setUri(source)
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(startMs)
                        .setEndPositionMs(endMs)
                        .build(),
                )
                .build()
        val transformer =
            Transformer.Builder(appContext)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .addListener(
                    object : Transformer.Listener {
                        override fun onCompleted(
                            composition: Composition,
                            exportResult: ExportResult,
                        ) {
                            // The isActive guard avoids resuming a continuation that was already
                            // cancelled or resumed.
                            if (continuation.isActive) continuation.resume(Unit)
                        }

                        override fun onError(
                            composition: Composition,
                            exportResult: ExportResult,
                            exportException: ExportException,
                        ) {
                            if (continuation.isActive) {
                                // The ExportException is kept as the cause behind a user-facing
                                // message.
                                continuation.resumeWithException(
                                    IllegalStateException("Não foi possível cortar esta gravação.", exportException)
                                )
                            }
                        }
                    }
                )
                .build()
        // Cancelling the calling coroutine, for example when trim's caller is cancelled, also
        // cancels the running export.
        continuation.invokeOnCancellation { transformer.cancel() }
        try {
            transformer.start(EditedMediaItem.Builder(item).build(), destination.absolutePath)
        } catch (error: Throwable) {
            // Exceptions thrown synchronously by start are delivered through the continuation, so
            // the coroutine fails instead of waiting for a callback that never comes.
            if (continuation.isActive) continuation.resumeWithException(error)
        }
    }

    private fun saveTrimmedRecording(cacheFile: File, radioName: String) {
        // A missing or zero-length export is rejected before anything is written to shared
        // storage.
        if (!cacheFile.isFile || cacheFile.length() <= 0L) {
            error("O corte não gerou um arquivo de áudio.")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values =
                ContentValues().apply {
                    put(
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        RecordingFiles.trimmedDisplayName(
                            radioName = radioName,
                            startedAt = System.currentTimeMillis(),
                        ),
                    )
                    // The container type is MP4 to match the .m4a output, while the audio codec
                    // inside is AAC.
                    put(MediaStore.Audio.Media.MIME_TYPE, MimeTypes.AUDIO_MP4)
                    put(
                        MediaStore.Audio.Media.RELATIVE_PATH,
                        "${Environment.DIRECTORY_MUSIC}/Top Radios",
                    )
                    // Keeps the new row hidden, and excluded by the load query, until all bytes
                    // have been copied.
                    put(MediaStore.Audio.Media.IS_PENDING, 1)
                }
            val resolver = appContext.contentResolver
            val destination =
                resolver.insert(mediaCollection(), values)
                    ?: error("Não foi possível criar o arquivo do recorte.")
            try {
                // A null stream from the resolver is turned into an error rather than a silent
                // empty file.
                resolver.openOutputStream(destination)?.use { output ->
                    cacheFile.inputStream().use { input -> input.copyTo(output) }
                } ?: error("Não foi possível salvar o recorte.")
                val publish =
                    ContentValues().apply { put(MediaStore.Audio.Media.IS_PENDING, 0) }
                // Clearing IS_PENDING publishes the row so queries and other apps can see it.
                resolver.update(destination, publish, null, null)
            } catch (error: Throwable) {
                // Any failure after insert removes the half-written row before rethrowing, so no
                // pending entry is left behind.
                resolver.delete(destination, null, null)
                throw error
            }
        } else {
            val folder =
                (appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: appContext.filesDir)
                    .resolve("Top Radios")
                    .apply { mkdirs() }
            val destination =
                File(
                    folder,
                    RecordingFiles.trimmedDisplayName(
                        radioName = radioName,
                        startedAt = System.currentTimeMillis(),
                    ),
                )
            // Kotlin's copyTo does not overwrite and throws if a file with the same generated name
            // already exists.
            cacheFile.copyTo(destination)
        }
    }

    private fun requireLegacyFile(recording: RecordingItem): File {
        // removePrefix returns the string unchanged when the prefix is absent, so equality detects
        // non-file ids such as "media:42".
        val path = recording.id.removePrefix("file:")
        if (path == recording.id) error("Arquivo de gravação inválido.")
        // The path must still point to a regular file; a missing one becomes a not-found error.
        return File(path).takeIf { it.isFile }
            ?: error("A gravação não foi encontrada.")
    }

    private fun mediaCollection(): Uri =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            /**
             * The primary external volume is the one that saveTrimmedRecording inserts into and
             * that the observer watches.
             */
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

    /**
     * Callbacks are delivered on the main looper. Each change launches a full refresh on the IO
     * scope, and the mutex queues bursts of changes. The repository's own rename, delete and trim
     * writes also trigger it, so another reload can follow their explicit refresh.
     */
    private val mediaObserver =
        object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                scope.launch { refresh() }
            }
        }
}
