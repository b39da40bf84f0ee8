/*
 * Records a radio stream into a single audio file as a foreground service, reporting progress and
 * outcome to the app's recording controller and, for scheduled runs, to the schedule repository. A
 * START intent posts the foreground notification and launches one coroutine on an IO scope. That
 * coroutine either copies a progressive stream's bytes straight to the file, or polls an HLS
 * playlist and remuxes each new AAC segment into one MP4 through MediaExtractor and MediaMuxer.
 * Both paths share the recordingRequested flag and the current connection and input fields, and
 * retry transient failures with growing delays. A STOP intent or a system timeout clears the flag
 * and closes the connection, so the worker leaves its loop, finishes the file and stops the
 * service.
 */
package br.com.drabemex.app.recording

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaCodec
import android.media.MediaDataSource
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import br.com.drabemex.app.MainActivity
import br.com.drabemex.app.R
import br.com.drabemex.app.DrabeMexApplication
import br.com.drabemex.app.schedule.RecordingScheduleRepository
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Foreground service que grava o stream de uma rádio em um arquivo de áudio. */
class RadioRecordingService : Service() {

	/**
	 * Taken from the application object in onCreate; receives onRecording, onProgress, onCompleted
	 * and onError from both recording paths.
	 */
	private lateinit var controller: RecordingController
    /**
     * Receives markRunStarted and markRunFinished only while activeScheduleId is non-null.
     */
    private lateinit var scheduleRepository: RecordingScheduleRepository
	/**
	 * SupervisorJob on Dispatchers.IO; onDestroy cancels it, and every recording loop also checks
	 * isActive.
	 */
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
	/**
	 * Stop signal shared between threads: set in startRecording, cleared by requestStop, onDestroy
	 * and the finally blocks of both recording paths; every read, download and wait loop checks
	 * it.
	 */
	private val recordingRequested = AtomicBoolean(false)
	/**
	 * Used only to ignore a START that arrives while a recording is still running.
	 */
	private var recordingJob: Job? = null
	/**
	 * Null for manual recordings; requestStop compares a schedule's id against it so that schedule
	 * cannot stop a different recording.
	 */
	private var activeScheduleId: String? = null

	/**
	 * Volatile because the worker writes these fields on an IO thread, while requestStop and
	 * onDestroy close them from the main thread to break a blocking read.
	 */
	@Volatile private var currentConnection: HttpURLConnection? = null
	@Volatile private var currentInput: BufferedInputStream? = null
    /**
     * Holds the extractor only while appendHlsSegment runs; cleared there and again in the finally
     * of recordHls.
     */
    @Volatile private var currentExtractor: MediaExtractor? = null
	/**
	 * When non-null at the end of a run, the saved file is reported through onError with this text
	 * instead of onCompleted; reset on every start.
	 */
	@Volatile private var stopReason: String? = null

	override fun onCreate() {
		super.onCreate()
		// The cast requires the service to run inside the app's own Application subclass.
		controller = (application as DrabeMexApplication).recordingController
		scheduleRepository = (application as DrabeMexApplication).recordingScheduleRepository
		// The channel must exist before startAsForeground posts a notification on it.
		createNotificationChannel()
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// A null intent or an unknown action matches neither branch and only returns
		// START_NOT_STICKY.
		when (intent?.action) {
			ACTION_START -> {
				// Checked before the extras are read, so a second START neither replaces the
				// stream nor overwrites activeScheduleId.
				if (recordingJob?.isActive == true) return START_NOT_STICKY
				val radioId = intent.getStringExtra(EXTRA_RADIO_ID)
				val radioName = intent.getStringExtra(EXTRA_RADIO_NAME)
				val streamUrl = intent.getStringExtra(EXTRA_STREAM_URL)
				activeScheduleId = intent.getStringExtra(EXTRA_SCHEDULE_ID)
				// Missing or blank data is reported and this start id is stopped without entering
				// the foreground.
				if (radioId.isNullOrBlank() || radioName.isNullOrBlank() || streamUrl.isNullOrBlank()) {
					controller.onError("Os dados da rádio são inválidos para gravação.")
					stopSelf(startId)
					return START_NOT_STICKY
				}
                // The notification is made foreground before any network work begins.
                startAsForeground(radioName, status = "Preparando gravação", bytesWritten = 0L)
                startRecording(startId, radioId, radioName, streamUrl)
			}
            // The notification's own stop action carries no schedule id, so it stops whatever is
            // recording.
            ACTION_STOP -> requestStop(intent.getStringExtra(EXTRA_SCHEDULE_ID))
		}
		return START_NOT_STICKY
	}

	override fun onBind(intent: Intent?): IBinder? = null

	override fun onDestroy() {
		// Clearing the flag and closing the connection lets a blocked read fail and every loop
		// exit before the scope is cancelled.
		recordingRequested.set(false)
		closeConnection()
		scope.coroutineContext[Job]?.cancel()
		super.onDestroy()
	}

	/**
	 * Called by the system when the foreground service reaches its time limit. Setting stopReason
	 * first makes the kept file be reported as an error carrying this message.
	 */
	override fun onTimeout(startId: Int, fgsType: Int) {
		stopReason = "O Android encerrou a gravação longa em segundo plano. O trecho recebido foi salvo."
		requestStop()
	}

	private fun startRecording(startId: Int, radioId: String, radioName: String, streamUrl: String) {
		// Set before launch so the worker's loop condition is already true on its first check.
		recordingRequested.set(true)
		stopReason = null
		recordingJob = scope.launch {
            // Detection here uses only the URL; record may still switch to HLS once it sees the
            // response's Content-Type.
            if (StreamFormatDetector.isHls(streamUrl, null)) recordHls(startId, radioId, radioName, streamUrl)
            else record(startId, radioId, radioName, streamUrl)
		}
	}

	/**
	 * Copies a progressive stream byte for byte, one connection per outer iteration. The file is
	 * created only after the first non-empty header, so a station that never sends audio leaves no
	 * file. Later connections append to the same file, and each one's format must match the first.
	 */
	private suspend fun record(startId: Int, radioId: String, radioName: String, streamUrl: String) {
		val startedAtMillis = System.currentTimeMillis()
		var destination: PendingRecording? = null
		var streamFormat: StreamAudioFormat? = null
		var bytesWritten = 0L
		var lastNotificationProgressAt = 0L
		var lastStateProgressAt = 0L
		// Counts consecutive failures; reset to 0 as soon as a connection yields header bytes.
		var attempt = 0

		try {
			while (recordingRequested.get() && scope.isActive) {
				try {
					val connection = openConnection(streamUrl).also { currentConnection = it }
					val contentType = connection.contentType
                    // A server that answers with an HLS Content-Type before any audio was written
                    // hands the recording to the HLS path; after that it is a format change.
                    if (StreamFormatDetector.isHls(streamUrl, contentType)) {
                        // Example: a plain URL whose server answers with an HLS type on the very
                        // first connection has no destination yet, so HLS recording takes over
                        // with the same start id.
                        if (destination == null) {
                            closeConnection()
                            return recordHls(startId, radioId, radioName, streamUrl)
                        }
                        throw RecordingException("O formato do stream mudou durante a gravação.")
                    }
					val input = BufferedInputStream(connection.inputStream, BUFFER_SIZE).also { currentInput = it }
					// Up to HEADER_SIZE (64) bytes are read for format detection, then written to
					// the file, so they are not lost from the audio.
					val headerBytes = readHeader(input)
					// An empty header counts as a transient failure, because EOFException is not a
					// RecordingException and so goes to the retry branch.
					if (headerBytes.isEmpty()) throw EOFException("Stream sem dados")
					val detectedFormat = StreamFormatDetector.detect(contentType, streamUrl, headerBytes)
						?: throw RecordingException("O formato de áudio desta rádio ainda não é compatível com gravação.")
					// Only the first detected format is stored; any later connection must report
					// an equal one.
					if (streamFormat != null && streamFormat != detectedFormat) {
						throw RecordingException("O formato do stream mudou durante a gravação.")
					}
					// The destination is created only once, so onRecording and markRunStarted fire
					// exactly once per recording.
					val destinationRecording = destination ?: createDestination(radioName, startedAtMillis, detectedFormat).also {
						destination = it
						streamFormat = detectedFormat
						controller.onRecording(startedAtMillis, it.displayName)
						activeScheduleId?.let { id -> scheduleRepository.markRunStarted(id, startedAtMillis) }
					}
					destinationRecording.output.write(headerBytes)
					bytesWritten += headerBytes.size
					attempt = 0

					val buffer = ByteArray(BUFFER_SIZE)
					// input.read blocks; requestStop closes the input, the read then throws, and
					// the retry branch breaks out because the flag is already false.
					while (recordingRequested.get() && scope.isActive) {
						val read = input.read(buffer)
						// End of stream is turned into an exception so it takes the reconnect path
						// instead of ending the recording.
						if (read < 0) throw EOFException("Stream encerrado")
						destinationRecording.output.write(buffer, 0, read)
						bytesWritten += read
						val now = System.currentTimeMillis()
						// Both timestamps start at 0, so the first chunk updates state and the
						// notification at once; after that state updates at most once per 1000 ms
						// and the notification once per 5000 ms.
						if (now - lastStateProgressAt >= STATE_UPDATE_INTERVAL_MS) {
							controller.onProgress(bytesWritten)
							lastStateProgressAt = now
						}
						if (now - lastNotificationProgressAt >= NOTIFICATION_UPDATE_INTERVAL_MS) {
							updateNotification(radioName, "Gravando · ${formatBytes(bytesWritten)}", bytesWritten)
							lastNotificationProgressAt = now
						}
					}
				} catch (exception: RecordingException) {
					// RecordingException marks failures that are not retried; it goes straight to
					// the outer catch.
					throw exception
				} catch (exception: Exception) {
					// A failure caused by requestStop closing the stream ends the loop normally
					// instead of counting as a retry.
					if (!recordingRequested.get()) break
					attempt++
					if (attempt > MAX_RECONNECT_ATTEMPTS) {
						throw RecordingException("A conexão da rádio falhou repetidamente. O trecho recebido foi salvo.", exception)
					}
					updateNotification(radioName, "Reconectando · tentativa $attempt", bytesWritten)
					waitBeforeReconnect(attempt)
				} finally {
					// Runs after every attempt, so each retry opens a fresh connection.
					closeConnection()
				}
			}

			// Reached when a stop was requested or the scope stopped being active; the file is
			// flushed, closed and published before reporting.
			val completedDestination = destination
			if (completedDestination != null) {
				completedDestination.output.flush()
				completedDestination.output.close()
				completeDestination(completedDestination)
				val finalMessage = stopReason
				val uri = completedDestination.uri?.toString()
				if (finalMessage == null) {
					controller.onCompleted(completedDestination.displayName, uri, bytesWritten)
					activeScheduleId?.let { scheduleRepository.markRunFinished(it, completed = true) }
				} else {
					controller.onError(finalMessage, completedDestination.displayName, uri)
					activeScheduleId?.let { scheduleRepository.markRunFinished(it, completed = false, message = finalMessage) }
				}
			} else {
				// No destination means no audio was ever received, so there is no file to report.
				val message = stopReason ?: "A gravação terminou antes de receber áudio."
				controller.onError(message)
				activeScheduleId?.let { scheduleRepository.markRunFinished(it, completed = false, message = message) }
			}
		} catch (exception: Exception) {
			val partialDestination = destination
			// The partial file is kept only if bytes reached it. Example: if writing the header
			// throws right after the file is created, bytesWritten is still 0 and the entry is
			// deleted.
			if (partialDestination != null && bytesWritten > 0L) {
				// Each cleanup step is wrapped on its own, so one failing step does not skip the
				// next ones.
				runCatching { partialDestination.output.flush() }
				runCatching { partialDestination.output.close() }
				runCatching { completeDestination(partialDestination) }
				val message = exception.message ?: "A gravação foi interrompida. O trecho recebido foi salvo."
				controller.onError(message, partialDestination.displayName, partialDestination.uri?.toString())
				activeScheduleId?.let { scheduleRepository.markRunFinished(it, completed = false, message = message) }
			} else {
				partialDestination?.let {
					runCatching { it.output.close() }
					deleteDestination(it)
				}
				val message = exception.message ?: "Não foi possível gravar esta rádio."
				controller.onError(message)
				activeScheduleId?.let { scheduleRepository.markRunFinished(it, completed = false, message = message) }
			}
		} finally {
			// Runs on every outcome: clears the flag, closes the connection, removes the
			// notification and stops the service.
			recordingRequested.set(false)
			closeConnection()
			ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
			stopSelf()
		}
	}

	/**
	 * Polls an HLS media playlist, downloads each new segment into memory and appends its AAC
	 * frames to one MP4 through appendHlsSegment. The first poll takes only the newest segment,
	 * and later polls take segments with a higher sequence. A failure counts as a retry, and the
	 * variant is chosen again before the next poll.
	 */
	private suspend fun recordHls(
		startId: Int,
		radioId: String,
		radioName: String,
		streamUrl: String,
	) {
		val startedAtMillis = System.currentTimeMillis()
		var destination: PendingHlsRecording? = null
		// Sequence of the last appended segment; null until the first one is appended.
		var lastSequence: Long? = null
		var bytesWritten = 0L
		var lastStateProgressAt = 0L
		var lastNotificationProgressAt = 0L
		var attempt = 0
		// Caches the variant chosen from the master playlist; reset after a failure so the master
		// is fetched again.
		var selectedUrl: String? = null
		// Makes onRecording and markRunStarted fire once, and only after a segment produced audio
		// bytes.
		var explicitlyStarted = false

		try {
			while (recordingRequested.get() && scope.isActive) {
				try {
					val playlistUrl = selectedUrl ?: run {
						val masterPlaylist = downloadHlsPlaylist(streamUrl)
						validateHlsPlaylist(masterPlaylist)
						// A playlist with no variant is treated as the media playlist itself, so
						// that same URL is fetched again just below.
						masterPlaylist.variantUrl ?: streamUrl
					}.also { selectedUrl = it }

					val playlist = downloadHlsPlaylist(playlistUrl)
					validateHlsPlaylist(playlist)
					val previousSequence = lastSequence
					// Example: a first poll listing 100..105 appends only 105; a next poll listing
					// 102..107 appends 106 and 107.
					val newSegments = if (previousSequence == null) {
						playlist.segments.takeLast(1)
					} else {
						playlist.segments.filter { it.sequence > previousSequence }
					}

					for (segment in newSegments) {
						if (!recordingRequested.get() || !scope.isActive) break
						// Each segment is held whole in memory, capped at MAX_HLS_SEGMENT_BYTES
						// (16 MiB).
						val segmentBytes = downloadLimited(segment.url, MAX_HLS_SEGMENT_BYTES)
						val appendResult = appendHlsSegment(segmentBytes, destination, radioName, startedAtMillis)
						destination = appendResult.destination
						// Updated per segment, so a failure partway through a list resumes after
						// the last segment that was appended.
						lastSequence = segment.sequence
						bytesWritten += appendResult.audioBytes
						if (!explicitlyStarted && appendResult.audioBytes > 0L) {
							controller.onRecording(startedAtMillis, appendResult.destination.displayName)
							activeScheduleId?.let { scheduleId ->
								scheduleRepository.markRunStarted(scheduleId, startedAtMillis)
							}
							explicitlyStarted = true
						}

						val now = System.currentTimeMillis()
						if (now - lastStateProgressAt >= STATE_UPDATE_INTERVAL_MS) {
							controller.onProgress(bytesWritten)
							lastStateProgressAt = now
						}
						if (now - lastNotificationProgressAt >= NOTIFICATION_UPDATE_INTERVAL_MS) {
							updateNotification(radioName, "Gravando HLS · ${formatBytes(bytesWritten)}", bytesWritten)
							lastNotificationProgressAt = now
						}
					}
					attempt = 0

					// Half the target duration, kept between 1 and 5 seconds. Example: 6000 ms
					// waits 3000, 12000 waits 5000, 1000 waits 1000.
					val waitMillis = (playlist.targetDurationMs / 2).coerceIn(
						HLS_MIN_POLL_MS,
						HLS_MAX_POLL_MS,
					)
					waitResponsive(waitMillis)
				} catch (exception: RecordingException) {
					throw exception
				} catch (exception: Exception) {
					if (!recordingRequested.get()) break
					attempt++
					if (attempt > MAX_RECONNECT_ATTEMPTS) {
						throw RecordingException(
							"A conexão HLS falhou repetidamente. O trecho recebido foi salvo.",
							exception,
						)
					}
					updateNotification(radioName, "Reconectando HLS · tentativa $attempt", bytesWritten)
					waitBeforeReconnect(attempt)
					// Forces the master playlist to be fetched and validated again on the next
					// attempt.
					selectedUrl = null
				}
			}

			val current = destination
			if (current != null && bytesWritten > 0L) {
				finishHlsDestination(current, keptPartialFile = true)
				val uri = current.uri?.toString()
				val finalMessage = stopReason
				if (finalMessage == null) {
					controller.onCompleted(current.displayName, uri, bytesWritten)
					activeScheduleId?.let { scheduleRepository.markRunFinished(it, completed = true) }
				} else {
					controller.onError(finalMessage, current.displayName, uri)
					activeScheduleId?.let {
						scheduleRepository.markRunFinished(it, completed = false, message = finalMessage)
					}
				}
			} else {
				// An empty or unused MP4 is deleted; finalization errors are ignored because there
				// is nothing to keep.
				current?.let { runCatching { finishHlsDestination(it, keptPartialFile = false) } }
				val message = stopReason ?: "A gravação HLS terminou antes de receber áudio."
				controller.onError(message)
				activeScheduleId?.let { scheduleRepository.markRunFinished(it, completed = false, message = message) }
			}
		} catch (exception: Exception) {
			val current = destination
			if (current != null && bytesWritten > 0L) {
				// If the partial file cannot be finalized, finishHlsDestination deletes it and the
				// user gets the finalization message instead of the original error.
				val finalizationError = runCatching { finishHlsDestination(current, keptPartialFile = true) }
					.exceptionOrNull()
				// A failed finalization deletes the file, so no name or location is reported then.
				val uri = current.uri?.toString()?.takeIf { finalizationError == null }
				val message = when {
					finalizationError != null -> "Não foi possível finalizar o arquivo M4A da gravação."
					else -> exception.message
						?: "A gravação HLS foi interrompida. O trecho recebido foi salvo."
				}
				controller.onError(message, current.displayName.takeIf { finalizationError == null }, uri)
				activeScheduleId?.let {
					scheduleRepository.markRunFinished(it, completed = false, message = message)
				}
			} else {
				current?.let { runCatching { finishHlsDestination(it, keptPartialFile = false) } }
				val message = exception.message ?: "Não foi possível gravar o stream HLS desta rádio."
				controller.onError(message)
				activeScheduleId?.let { scheduleRepository.markRunFinished(it, completed = false, message = message) }
			}
		} finally {
			recordingRequested.set(false)
			closeConnection()
			// Clears the field here as well, so no stale extractor is left behind after the run
			// ends.
			currentExtractor = null
			ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
			// Stops only this start id, unlike the no-argument stopSelf at the end of record.
			stopSelf(startId)
		}
	}

	private fun downloadHlsPlaylist(url: String): HlsPlaylist {
		val bytes = downloadLimited(url, MAX_HLS_PLAYLIST_BYTES)
		// Decoded as UTF-8; a parser rejection becomes a RecordingException, so a malformed
		// playlist is not retried.
		val text = String(bytes, Charsets.UTF_8)
		return try {
			HlsPlaylistParser.parse(text, url)
		} catch (exception: IllegalArgumentException) {
			throw RecordingException("A rádio retornou uma playlist HLS inválida.", exception)
		}
	}

	/**
	 * Every rejection is a RecordingException, so these cases end the recording at once. The empty
	 * check only applies when there is no variant, which means it rejects a media playlist with
	 * zero segments.
	 */
	private fun validateHlsPlaylist(playlist: HlsPlaylist) {
		if (playlist.encrypted) {
			throw RecordingException("Este stream HLS usa criptografia e ainda não pode ser gravado.")
		}
		if (playlist.usesInitializationSegment) {
			throw RecordingException("Este stream HLS usa segmentos fragmentados e ainda não pode ser gravado.")
		}
		if (playlist.variantUrl == null && playlist.segments.isEmpty()) {
			throw RecordingException("A playlist HLS não contém segmentos de áudio.")
		}
	}

	/**
	 * The size check runs before each write, so the buffer never grows past maxBytes. A stop
	 * during the download throws InterruptedIOException, which is not a RecordingException, so the
	 * caller's retry branch sees the cleared flag and breaks.
	 */
	private fun downloadLimited(url: String, maxBytes: Int): ByteArray {
		try {
			// Stored in the shared fields so requestStop can close this download too.
			val connection = openConnection(url).also { currentConnection = it }
			val input = BufferedInputStream(connection.inputStream, BUFFER_SIZE).also { currentInput = it }
			val output = ByteArrayOutputStream(minOf(maxBytes, BUFFER_SIZE))
			val buffer = ByteArray(BUFFER_SIZE)
			while (recordingRequested.get()) {
				val read = input.read(buffer)
				if (read < 0) break
				if (output.size() + read > maxBytes) {
					throw RecordingException("O segmento HLS excedeu o limite de segurança.")
				}
				output.write(buffer, 0, read)
			}
			if (!recordingRequested.get()) throw InterruptedIOException("Gravação interrompida")
			return output.toByteArray()
		} finally {
			closeConnection()
		}
	}

	/**
	 * Demuxes one in-memory segment and writes its audio samples to the muxer, creating the MP4 on
	 * the first call with the segment's own format. Timestamps come from the destination's
	 * timeline so that segments follow each other. Returns the destination, which may be new, and
	 * the number of payload bytes written.
	 */
	private fun appendHlsSegment(
		data: ByteArray,
		existingDestination: PendingHlsRecording?,
		radioName: String,
		startedAtMillis: Long,
	): HlsAppendResult {
        val extractor = MediaExtractor().also { currentExtractor = it }
		var createdDestination: PendingHlsRecording? = null
		try {
            extractor.setDataSource(ByteArrayMediaDataSource(data))

			// Picks the first track whose MIME type starts with "audio/"; video or data tracks are
			// skipped.
			val audioTrackIndex = (0 until extractor.trackCount).firstOrNull { index ->
				extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
					?.startsWith("audio/") == true
			} ?: throw RecordingException("O segmento HLS não contém uma faixa de áudio.")
			val sourceFormat = extractor.getTrackFormat(audioTrackIndex)
			val mimeType = sourceFormat.getString(MediaFormat.KEY_MIME).orEmpty()
			// Only AAC is accepted, since the MP4 track is added from this first segment's format.
			if (mimeType != MediaFormat.MIMETYPE_AUDIO_AAC) {
				throw RecordingException("O codec $mimeType deste stream HLS ainda não é compatível com gravação.")
			}
			val sampleRate = sourceFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
			val channelCount = sourceFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
			val destination = existingDestination ?: createHlsDestination(
				radioName = radioName,
				startedAtMillis = startedAtMillis,
				format = sourceFormat,
				sampleRate = sampleRate,
				channelCount = channelCount,
			).also { createdDestination = it }
			// Every later segment must keep the sample rate and channel count of the first one.
			if (destination.sampleRate != sampleRate || destination.channelCount != channelCount) {
				throw RecordingException("O formato de áudio HLS mudou durante a gravação.")
			}

			extractor.selectTrack(audioTrackIndex)
			// One direct 1 MiB buffer is reused for every sample of this segment.
			val buffer = ByteBuffer.allocateDirect(HLS_SAMPLE_BUFFER_SIZE)
			val bufferInfo = MediaCodec.BufferInfo()
			// A negative sample time is treated as 0, and later samples with no time reuse this
			// first time.
			val firstExtractorTime = extractor.sampleTime.takeIf { it >= 0L } ?: 0L
			// The value taken here is passed as segmentStartUs when the segment's first frame is
			// normalized below.
			val segmentStartTime = destination.timeline.beginSegment()
			var audioBytes = 0L
			while (recordingRequested.get()) {
				buffer.clear()
				val sampleSize = extractor.readSampleData(buffer, 0)
				if (sampleSize < 0) break
				if (sampleSize > buffer.capacity()) {
					throw RecordingException("Uma amostra HLS excedeu o limite suportado.")
				}
				val extractorTime = extractor.sampleTime.takeIf { it >= 0L } ?: firstExtractorTime
				// The extractor's sync flag is carried over as the muxer's key-frame flag; every
				// frame of a sample gets the same flags.
				val flags = if ((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
					MediaCodec.BUFFER_FLAG_KEY_FRAME
				} else {
					0
				}

				// The sample is copied out only for ADTS parsing; the muxer still reads from
				// buffer at the offsets set in bufferInfo.
				val sampleBytes = ByteArray(sampleSize)
				buffer.position(0)
				buffer.get(sampleBytes)
				val parsedFrames = AdtsFrameParser.parse(sampleBytes, sampleSize)
				// When the sample is not split into frames, it is written whole with one
				// normalized timestamp.
				if (parsedFrames == null) {
					val presentationTime = destination.timeline.normalize(
						segmentStartUs = segmentStartTime,
						firstSourceTimeUs = firstExtractorTime,
						sourceTimeUs = extractorTime,
					)
					bufferInfo.set(0, sampleSize, presentationTime, flags)
					destination.muxer.writeSampleData(destination.trackIndex, buffer, bufferInfo)
					audioBytes += sampleSize
				} else {
					// Only the first frame is timed from the source clock; each later one advances
					// the timeline by its own duration. Every frame writes just its payload slice
					// of the shared buffer.
					parsedFrames.forEachIndexed { index, frame ->
						val presentationTime = if (index == 0) {
							destination.timeline.normalize(
								segmentStartUs = segmentStartTime,
								firstSourceTimeUs = firstExtractorTime,
								sourceTimeUs = extractorTime,
							)
						} else {
							destination.timeline.advance(frame.durationUs)
						}
						bufferInfo.set(frame.payloadOffset, frame.payloadSize, presentationTime, flags)
						destination.muxer.writeSampleData(destination.trackIndex, buffer, bufferInfo)
						audioBytes += frame.payloadSize
					}
				}
				// advance returning false marks the end of the segment's samples.
				if (!extractor.advance()) break
			}
			return HlsAppendResult(destination, audioBytes)
		} catch (exception: Exception) {
			// A destination created for this segment never reaches the caller, so it is removed here.
			createdDestination?.let { runCatching { finishHlsDestination(it, keptPartialFile = false) } }
			throw exception
        } finally {
            // Always released; the shared field is cleared only if it still points to this
            // extractor.
            runCatching { extractor.release() }
            if (currentExtractor === extractor) currentExtractor = null
        }
    }

	/**
	 * On Android 10 and later, inserts a pending MediaStore audio row and opens it in "rw" mode
	 * for the muxer. Older versions write into the app's external music directory, or filesDir
	 * when that is unavailable. The single track is added and the muxer started here, since a
	 * muxer accepts tracks only before start.
	 */
	private fun createHlsDestination(
		radioName: String,
		startedAtMillis: Long,
		format: MediaFormat,
		sampleRate: Int,
		channelCount: Int,
	): PendingHlsRecording {
		val displayName = RecordingFiles.displayName(
			radioName = radioName,
			startedAt = startedAtMillis,
			extension = HLS_EXTENSION,
		)
		var uri: Uri? = null
		var file: File? = null
		var descriptor: ParcelFileDescriptor? = null
		try {
			val muxer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				val values = ContentValues().apply {
					put(MediaStore.Audio.Media.DISPLAY_NAME, displayName)
					put(MediaStore.Audio.Media.TITLE, displayName.substringBeforeLast('.'))
					put(MediaStore.Audio.Media.MIME_TYPE, HLS_MIME_TYPE)
					put(
						MediaStore.Audio.Media.RELATIVE_PATH,
						Environment.DIRECTORY_MUSIC + "/Top Radios",
					)
					put(MediaStore.Audio.Media.IS_PENDING, 1)
				}
				uri = contentResolver.insert(
					MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
					values,
				) ?: throw RecordingException("Não foi possível criar o arquivo HLS.")
				descriptor = contentResolver.openFileDescriptor(uri, "rw")
					?: throw RecordingException("Não foi possível abrir o arquivo HLS.")
				MediaMuxer(descriptor.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
			} else {
				val directory = File(
					getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: filesDir,
					"Top Radios",
				).apply { mkdirs() }
				file = File(directory, displayName)
				MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
			}
			val trackIndex = muxer.addTrack(format)
			muxer.start()
			// Duração de um quadro AAC (1024 amostras) em microssegundos.
			val sampleDurationUs = (1_024_000_000L / sampleRate.coerceAtLeast(1))
			// Example: 44100 Hz gives 1_024_000_000 / 44100 = 23219 µs after integer division; a
			// zero rate is clamped to 1 so there is no division by zero.
			val timeline = HlsSampleTimeline(fallbackSampleDurationUs = sampleDurationUs)
			return PendingHlsRecording(
				displayName = displayName,
				uri = uri,
				file = file,
				descriptor = descriptor,
				muxer = muxer,
				trackIndex = trackIndex,
				sampleRate = sampleRate,
				channelCount = channelCount,
				timeline = timeline,
			)
		} catch (exception: Exception) {
			// Removes whatever was created before the failure; errors not already a
			// RecordingException are wrapped, so they are not retried.
			runCatching { descriptor?.close() }
			uri?.let { contentResolver.delete(it, null, null) }
			file?.delete()
			if (exception is RecordingException) throw exception
			throw RecordingException("Não foi possível preparar o arquivo M4A.", exception)
		}
	}

	/**
	 * Runs once per destination because of the closed flag. Stop, release and descriptor close are
	 * each attempted, and the first failure is kept. The file is published only when keeping was
	 * asked for and all three steps succeeded; otherwise it is deleted, and any failure is then
	 * thrown. Example: keptPartialFile true with a failing stop still deletes the file and throws.
	 */
	private fun finishHlsDestination(destination: PendingHlsRecording, keptPartialFile: Boolean) {
		if (destination.closed) return
		destination.closed = true
		var cause: Throwable? = null
		val stopResult = runCatching { destination.muxer.stop() }
		if (stopResult.isFailure) cause = stopResult.exceptionOrNull()
		val releaseResult = runCatching { destination.muxer.release() }
		if (releaseResult.isFailure && cause == null) cause = releaseResult.exceptionOrNull()
		val descriptorResult = runCatching { destination.descriptor?.close() }
		if (descriptorResult.isFailure && cause == null) cause = descriptorResult.exceptionOrNull()

		if (keptPartialFile && cause == null) completeHlsDestination(destination)
		else deleteHlsDestination(destination)
		if (cause != null) {
			throw RecordingException("Não foi possível finalizar o arquivo M4A.", cause)
		}
	}

	private fun completeHlsDestination(destination: PendingHlsRecording) {
		// Clearing IS_PENDING makes the MediaStore entry visible to other apps; older versions ask
		// the media scanner to index the file instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && destination.uri != null) {
			contentResolver.update(
				destination.uri,
				ContentValues().apply { put(MediaStore.Audio.Media.IS_PENDING, 0) },
				null,
				null,
			)
		} else {
			destination.file?.let { outputFile ->
				MediaScannerConnection.scanFile(
					this,
					arrayOf(outputFile.absolutePath),
					arrayOf(HLS_MIME_TYPE),
					null,
				)
			}
		}
	}

	/**
	 * Only one of uri and file is set, depending on which branch created the destination.
	 */
	private fun deleteHlsDestination(destination: PendingHlsRecording) {
		destination.uri?.let { contentResolver.delete(it, null, null) }
		destination.file?.delete()
	}

	/**
	 * Sleeps in slices of at most 250 ms, so a stop request ends the wait within about that long.
	 */
	private suspend fun waitResponsive(delayMillis: Long) {
		var remaining = delayMillis
		while (remaining > 0L && recordingRequested.get()) {
			val wait = minOf(remaining, 250L)
			delay(wait)
			remaining -= wait
		}
	}

    private fun requestStop(scheduleId: String? = null) {
        // A stop carrying another schedule's id is ignored.
        if (scheduleId != null && scheduleId != activeScheduleId) return
        // If no recording is running, the service stops directly. Otherwise only the flag is
        // cleared and the connection closed; the worker then finishes the file and stops the
        // service itself.
        if (!recordingRequested.getAndSet(false)) {
			stopSelf()
			return
		}
		closeConnection()
	}

	private fun openConnection(streamUrl: String): HttpURLConnection {
		val connection = (URL(streamUrl).openConnection() as HttpURLConnection)
		connection.instanceFollowRedirects = true
		connection.connectTimeout = CONNECT_TIMEOUT_MS
		connection.readTimeout = READ_TIMEOUT_MS
		// Icy-MetaData 0 asks ICY servers not to interleave metadata, so the bytes read are meant
		// to be audio only.
		connection.setRequestProperty("Accept", "audio/*,*/*;q=0.8")
		connection.setRequestProperty("Cache-Control", "no-cache")
		connection.setRequestProperty("Icy-MetaData", "0")
		connection.setRequestProperty("User-Agent", USER_AGENT)
		connection.connect()
		val responseCode = connection.responseCode
		// A non-2xx response is an IOException, so it goes to the reconnect path instead of ending
		// the recording.
		if (responseCode !in 200..299) {
			connection.disconnect()
			throw IOException("Servidor respondeu HTTP $responseCode")
		}
		return connection
	}

	/**
	 * Loops because one read may return fewer bytes than asked. Stops at end of stream or on a
	 * stop request, and returns only the bytes read: for example 40 bytes followed by EOF gives a
	 * 40-byte array.
	 */
	private fun readHeader(input: BufferedInputStream): ByteArray {
		val header = ByteArray(HEADER_SIZE)
		var total = 0
		while (total < header.size && recordingRequested.get()) {
			val read = input.read(header, total, header.size - total)
			if (read < 0) break
			total += read
		}
		return header.copyOf(total)
	}

	private suspend fun waitBeforeReconnect(attempt: Int) {
		// The index is clamped to the last entry: attempt 1 waits 2000 ms and attempt 5 waits
		// 15000 ms.
		val delayMillis = RECONNECT_DELAYS_MS[(attempt - 1).coerceAtMost(RECONNECT_DELAYS_MS.lastIndex)]
		var remaining = delayMillis
		while (remaining > 0 && recordingRequested.get()) {
			val wait = minOf(remaining, 250L)
			delay(wait)
			remaining -= wait
		}
	}

	/**
	 * Called from both the worker and the main thread. Each close is wrapped so a failure does not
	 * block the other, and both fields are nulled afterwards.
	 */
	private fun closeConnection() {
		runCatching { currentInput?.close() }
		currentInput = null
		runCatching { currentConnection?.disconnect() }
		currentConnection = null
	}

	/**
	 * On Android 10 and later, inserts a pending MediaStore row and opens a "w" stream, deleting
	 * the row if the stream cannot be opened. Older versions create a file in the app's external
	 * music directory, or filesDir as a fallback. Output is buffered at 64 KiB.
	 */
	private fun createDestination(
		radioName: String,
		startedAtMillis: Long,
		format: StreamAudioFormat,
	): PendingRecording {
		val displayName = RecordingFiles.displayName(
			radioName = radioName,
			startedAt = startedAtMillis,
			extension = format.extension,
		)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			val values = ContentValues().apply {
				put(MediaStore.Audio.Media.DISPLAY_NAME, displayName)
				put(MediaStore.Audio.Media.TITLE, displayName.substringBeforeLast('.'))
				put(MediaStore.Audio.Media.MIME_TYPE, format.mimeType)
				put(
					MediaStore.Audio.Media.RELATIVE_PATH,
					Environment.DIRECTORY_MUSIC + "/Top Radios",
				)
				put(MediaStore.Audio.Media.IS_PENDING, 1)
			}
			val uri = contentResolver.insert(
				MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
				values,
			) ?: throw RecordingException("Não foi possível criar o arquivo da gravação.")
			val output = contentResolver.openOutputStream(uri, "w")
			if (output == null) {
				contentResolver.delete(uri, null, null)
				throw RecordingException("Não foi possível abrir o arquivo da gravação.")
			}
			return PendingRecording(
				displayName = displayName,
				uri = uri,
				file = null,
				output = BufferedOutputStream(output, BUFFER_SIZE),
				mimeType = format.mimeType,
			)
		}

		val directory = File(
			getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: filesDir,
			"Top Radios",
		).apply { mkdirs() }
		val file = File(directory, displayName)
		return PendingRecording(
			displayName = displayName,
			uri = null,
			file = file,
			output = BufferedOutputStream(FileOutputStream(file), BUFFER_SIZE),
			mimeType = format.mimeType,
		)
	}

	/**
	 * Publishes a finished progressive file, either by clearing IS_PENDING or by scanning it with
	 * its stream MIME type.
	 */
	private fun completeDestination(destination: PendingRecording) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && destination.uri != null) {
			val values = ContentValues().apply { put(MediaStore.Audio.Media.IS_PENDING, 0) }
			contentResolver.update(destination.uri, values, null, null)
		} else {
			destination.file?.let { file ->
				MediaScannerConnection.scanFile(
					this,
					arrayOf(file.absolutePath),
					arrayOf(destination.mimeType),
					null,
				)
			}
		}
	}

	private fun deleteDestination(destination: PendingRecording) {
		destination.uri?.let { contentResolver.delete(it, null, null) }
		destination.file?.delete()
	}

	private fun createNotificationChannel() {
		val manager = getSystemService(NotificationManager::class.java)
		// Low importance with no sound, so the frequent progress updates stay silent.
		val channel = NotificationChannel(
			CHANNEL_ID,
			"Gravações",
			NotificationManager.IMPORTANCE_LOW,
		).apply {
			description = "Estado das gravações de rádio"
			setSound(null, null)
		}
		manager?.createNotificationChannel(channel)
	}

	private fun startAsForeground(radioName: String, status: String, bytesWritten: Long) {
		// Declared as a data-sync foreground service on Android 10 and later, and without a type
		// below that.
		val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
		} else {
			0
		}
		ServiceCompat.startForeground(
			this,
			NOTIFICATION_ID,
			buildNotification(radioName, status, bytesWritten),
			serviceType,
		)
	}

	/**
	 * Reposting under the same id replaces the foreground notification; setOnlyAlertOnce keeps the
	 * updates from alerting again.
	 */
	private fun updateNotification(radioName: String, status: String, bytesWritten: Long) {
		getSystemService(NotificationManager::class.java)
			?.notify(NOTIFICATION_ID, buildNotification(radioName, status, bytesWritten))
	}

	private fun buildNotification(radioName: String, status: String, bytesWritten: Long): Notification {
		val openIntent = PendingIntent.getActivity(
			this,
			0,
			Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
		)
		// The stop action sends ACTION_STOP with no schedule id.
		val stopIntent = PendingIntent.getService(
			this,
			1,
			Intent(this, RadioRecordingService::class.java).setAction(ACTION_STOP),
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
		)
		// Shows the size once any bytes are written, and the folder label before that.
		val size = if (bytesWritten > 0) formatBytes(bytesWritten) else "Top Radios"
		return NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(R.drawable.ic_stat_recording)
			.setContentTitle("Gravando $radioName")
			.setContentText(status)
			.setSubText(size)
			.setContentIntent(openIntent)
			.addAction(
				android.R.drawable.ic_media_pause,
				"Parar gravação",
				stopIntent,
			)
			.setCategory(NotificationCompat.CATEGORY_PROGRESS)
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.build()
	}

	/**
	 * Binary units with Brazilian formatting: 1_572_864 gives "1,5 MB", 2_048 gives "2 KB" and 500
	 * gives "500 B".
	 */
	private fun formatBytes(bytes: Long): String = when {
		bytes >= 1_048_576L -> String.format(Locale.forLanguageTag("pt-BR"), "%.1f MB", bytes / 1_048_576.0)
		bytes >= 1_024L -> String.format(Locale.forLanguageTag("pt-BR"), "%.0f KB", bytes / 1_024.0)
		else -> "$bytes B"
	}

	/**
	 * Exactly one of uri and file is set: uri on Android 10 and later, file below that.
	 */
	private data class PendingRecording(
		val displayName: String,
		val uri: Uri?,
		val file: File?,
		val output: OutputStream,
		val mimeType: String,
	)

	/**
	 * closed is the only mutable field; finishHlsDestination sets it so stop and release run once.
	 */
	private data class PendingHlsRecording(
		val displayName: String,
		val uri: Uri?,
		val file: File?,
		val descriptor: ParcelFileDescriptor?,
		val muxer: MediaMuxer,
		val trackIndex: Int,
		val sampleRate: Int,
		val channelCount: Int,
		val timeline: HlsSampleTimeline,
		var closed: Boolean = false,
	)

	private data class HlsAppendResult(
		val destination: PendingHlsRecording,
		val audioBytes: Long,
	)

	/**
	 * Serves an in-memory segment to MediaExtractor. readAt returns -1 at or past the end and
	 * clamps the count: with 100 bytes, position 90 and size 32, it copies 10.
	 */
	private class ByteArrayMediaDataSource(private val data: ByteArray) : MediaDataSource() {
		override fun getSize(): Long = data.size.toLong()

		override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
			if (position >= data.size) return -1
			val count = minOf(size, data.size - position.toInt())
			System.arraycopy(data, position.toInt(), buffer, offset, count)
			return count
		}

		override fun close() = Unit
	}

	/**
	 * Marks failures that are never retried; its message is what the user sees.
	 */
	private class RecordingException(message: String, cause: Throwable? = null) : Exception(message, cause)

	companion object {
		const val ACTION_START = "br.com.drabemex.app.action.START_RECORDING"
		const val ACTION_STOP = "br.com.drabemex.app.action.STOP_RECORDING"
		const val EXTRA_RADIO_ID = "radio_id"
		const val EXTRA_RADIO_NAME = "radio_name"
		const val EXTRA_STREAM_URL = "stream_url"
		const val EXTRA_SCHEDULE_ID = "schedule_id"

		private const val CHANNEL_ID = "recordings"
		private const val NOTIFICATION_ID = 2001
		/**
		 * Shared read and write buffer size: 64 KiB.
		 */
		private const val BUFFER_SIZE = 64 * 1024
		private const val HEADER_SIZE = 64
		private const val CONNECT_TIMEOUT_MS = 10_000
		private const val READ_TIMEOUT_MS = 20_000
		private const val NOTIFICATION_UPDATE_INTERVAL_MS = 5_000L
		private const val STATE_UPDATE_INTERVAL_MS = 1_000L
		/**
		 * Consecutive failures allowed before a recording gives up; it matches the five entries of
		 * RECONNECT_DELAYS_MS.
		 */
		private const val MAX_RECONNECT_ATTEMPTS = 5
		private const val HLS_EXTENSION = "m4a"
		private const val HLS_MIME_TYPE = "audio/mp4"
		/**
		 * Largest single sample appendHlsSegment accepts: 1 MiB.
		 */
		private const val HLS_SAMPLE_BUFFER_SIZE = 1024 * 1024
		/**
		 * Download caps: 16 MiB for a segment and 1 MiB for a playlist.
		 */
		private const val MAX_HLS_SEGMENT_BYTES = 16 * 1024 * 1024
		private const val MAX_HLS_PLAYLIST_BYTES = 1024 * 1024
		private const val HLS_MIN_POLL_MS = 1_000L
		private const val HLS_MAX_POLL_MS = 5_000L
		private const val USER_AGENT = "DrabeMex-Android/0.1"
		/**
		 * Waits before reconnect attempts 1 to 5; any higher attempt would reuse the last entry.
		 */
		private val RECONNECT_DELAYS_MS = longArrayOf(2_000L, 4_000L, 8_000L, 15_000L, 15_000L)
	}
}
