/*
 * AdtsFrameParser on real ADTS bytes (ffmpeg's AAC encoder, 22.05 kHz mono, in
 * src/test/resources/recording/sine.aac), with the CRC variant built from the same frames.
 */
package br.com.drabemex.app.recording

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Checks that AdtsFrameParser splits a real ADTS stream into frames whose payload offsets and
 * sizes match the frame_length fields that frameLengths reads on its own. It also checks that the
 * 2-byte CRC after a protected header is skipped, and that truncated or non-ADTS input yields
 * null. withCrc rewrites the same frames into protected form, and StreamFormatDetectorTest reuses
 * both helpers.
 */
class AdtsFrameParserTest {
    private val adts = resource("sine.aac")

    @Test
    fun splitsFramesWithoutCrc() {
        val frames = AdtsFrameParser.parse(adts, adts.size)!!

        assertEquals(frameLengths(adts).size, frames.size)
        assertEquals(AdtsFrame(7, frameLengths(adts)[0] - 7, 46_439), frames[0])
        val last = frames.last()
        assertEquals(adts.size, last.payloadOffset + last.payloadSize)
    }

    @Test
    fun skipsTheCrcAfterAProtectedHeader() {
        val protected = withCrc(adts)
        val frames = AdtsFrameParser.parse(protected, protected.size)!!

        assertEquals(frameLengths(adts).map { it - 7 }, frames.map { it.payloadSize })
        // The payload starts after the 7-byte header plus 2 CRC bytes. The second frame begins at
        // the first frame's grown length (length + 2), and its payload sits 9 bytes further on.
        assertEquals(9, frames[0].payloadOffset)
        assertEquals(frameLengths(adts)[0] + 2 + 9, frames[1].payloadOffset)
    }

    @Test
    fun rejectsTruncatedAndNonAdtsBuffers() {
        // A length one byte short of the array cuts the last frame, and the whole buffer must then
        // give null.
        assertNull(AdtsFrameParser.parse(adts, adts.size - 1))
        val mp3 = resource("sine.mp3")
        assertNull(AdtsFrameParser.parse(mp3, mp3.size))
    }

    companion object {
        fun resource(name: String): ByteArray =
            AdtsFrameParserTest::class.java.getResourceAsStream("/recording/$name")!!.use { it.readBytes() }

        private fun frameLengths(data: ByteArray): List<Int> {
            val lengths = mutableListOf<Int>()
            var offset = 0
            while (offset < data.size) {
                // frame_length is 13 bits spread over bytes 3 to 5: the low 2 bits of byte 3, all
                // of byte 4 and the top 3 bits of byte 5. For example, 0x00, 0x2C, 0x20 give 0 +
                // 352 + 1 = 353.
                val length = (data[offset + 3].toInt() and 0x03 shl 11) or
                    (data[offset + 4].toInt() and 0xff shl 3) or
                    (data[offset + 5].toInt() and 0xff ushr 5)
                lengths += length
                offset += length
            }
            return lengths
        }

        /**
         * Clears protection_absent, inserts a 2-byte CRC after each header and grows each frame
         * length by 2; the parser never checks the CRC value.
         */
        fun withCrc(data: ByteArray): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            var offset = 0
            for (length in frameLengths(data)) {
                val header = data.copyOfRange(offset, offset + 7)
                val newLength = length + 2
                // Bit 0 of byte 1 is protection_absent; clearing it marks the frame as carrying a
                // CRC.
                header[1] = (header[1].toInt() and 0xfe).toByte()
                header[3] = (header[3].toInt() and 0xfc or (newLength ushr 11)).toByte()
                header[4] = (newLength ushr 3).toByte()
                header[5] = (header[5].toInt() and 0x1f or (newLength and 0x07 shl 5)).toByte()
                out.write(header)
                out.write(byteArrayOf(0x12, 0x34))
                out.write(data, offset + 7, length - 7)
                offset += length
            }
            return out.toByteArray()
        }
    }
}
