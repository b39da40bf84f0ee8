/*
 * Splits a buffer of back-to-back ADTS frames into payload positions and durations. It returns
 * null unless the first size bytes form one unbroken chain of valid frames. Each header supplies
 * the sync word, CRC presence, sample rate index and frame length. The frame length then steps the
 * offset to the next header.
 */
package br.com.drabemex.app.recording

internal object AdtsFrameParser {

    private const val MIN_HEADER_SIZE = 7
    private val sampleRates = intArrayOf(
        96_000, 88_200, 64_000, 48_000, 44_100, 32_000, 24_000, 22_050,
        16_000, 12_000, 11_025, 8_000, 7_350
    )

    fun parse(data: ByteArray, size: Int): List<AdtsFrame>? {
        if (size < MIN_HEADER_SIZE) return null
        val frames = mutableListOf<AdtsFrame>()
        var offset = 0
        while (offset < size) {
            if (offset + MIN_HEADER_SIZE > size) return null
            if (data[offset].unsigned() != 0xff ||
                (data[offset + 1].unsigned() and 0xf6) != 0xf0
            ) {
                return null
            }
            // A set protection-absent bit means no CRC and a 7-byte header; otherwise a 2-byte CRC
            // makes it 9.
            val headerSize = if (data[offset + 1].unsigned() and 0x01 == 1) MIN_HEADER_SIZE else 9
            if (offset + headerSize > size) return null

            val samplingIndex = data[offset + 2].unsigned() ushr 2 and 0x0f
            // Indexes 13 to 15 have no rate, so getOrNull rejects the buffer.
            val sampleRate = sampleRates.getOrNull(samplingIndex) ?: return null
            // The 13-bit length includes the header. Byte 4 = 0x20 with the other bits zero gives
            // 0x20 shl 3 = 256 bytes.
            val frameLength = data[offset + 3].unsigned().and(0x03).shl(11) or
                data[offset + 4].unsigned().shl(3) or
                data[offset + 5].unsigned().ushr(5)
            // The low two bits of byte 6 count raw data blocks minus one, so only single-block
            // frames pass.
            if (data[offset + 6].unsigned() and 0x03 != 0 || frameLength <= headerSize) {
                return null
            }
            val nextOffset = offset + frameLength
            if (nextOffset > size) return null
            frames += AdtsFrame(
                payloadOffset = offset + headerSize,
                payloadSize = frameLength - headerSize,
                durationUs = 1_024_000_000L / sampleRate
            )
            offset = nextOffset
        }
        return frames.takeIf { it.isNotEmpty() }
    }

    private fun Byte.unsigned(): Int = toInt() and 0xff
}
