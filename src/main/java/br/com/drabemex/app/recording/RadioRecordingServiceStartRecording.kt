/*
 * Picks the recording path: URLs that StreamFormatDetector reports as HLS go to recordHls, and all
 * others go to record.
 */
package br.com.drabemex.app.recording

internal suspend fun RadioRecordingService.startRecordingCoroutine(
    streamUrl: String,
    startId: Int,
    radioId: String,
    radioName: String
) {
    if (StreamFormatDetector.isHls(streamUrl)) {
        recordHls(startId, radioId, radioName, streamUrl)
    } else {
        record(startId, radioId, radioName, streamUrl)
    }
}
