/*
 * Part of the stand-in for the video platform's content server (test and example use only): the media
 * files it serves, generated on request: a sine tone as 8 kHz mono 16-bit PCM in a WAV file or in a
 * minimal MP4 ('sowt' audio track), and solid-colour PNG images.
 */
package stubs.platform

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

private const val RATE = 8000

/** [seconds] of a [hz] sine at half scale, as 16-bit little-endian mono samples at 8000 Hz. */
internal fun sineTone(seconds: Double, hz: Double): ByteArray {
    val count = (seconds * RATE).roundToInt()
    val samples = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until count) samples.putShort((0.5 * Short.MAX_VALUE * sin(2 * PI * hz * i / RATE)).roundToInt().toShort())
    return samples.array()
}

internal fun wavFile(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
    .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
    .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
    .put("data".toByteArray()).putInt(pcm.size).put(pcm).array()

private fun bytes(write: DataOutputStream.() -> Unit): ByteArray =
    ByteArrayOutputStream().also { DataOutputStream(it).write() }.toByteArray()

private fun ints(vararg values: Int) = bytes { values.forEach { writeInt(it) } }

private fun box(type: String, vararg parts: ByteArray) = bytes {
    writeInt(8 + parts.sumOf { it.size })
    writeBytes(type)
    parts.forEach { write(it) }
}

/** A version 0 full box. */
private fun fullBox(type: String, flags: Int, vararg parts: ByteArray) = box(type, ints(flags), *parts)

private val MATRIX = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)

internal fun mp4File(pcm: ByteArray): ByteArray {
    val samples = pcm.size / 2
    val ftyp = box("ftyp", bytes { writeBytes("isom"); writeInt(0x200); writeBytes("isomiso2mp41") })
    val soundEntry = bytes {
        write(ByteArray(6)); writeShort(1)                        // reserved, data_reference_index
        writeShort(0); writeShort(0); writeInt(0)                // QuickTime sound description version 0, revision, vendor
        writeShort(1); writeShort(16); writeShort(0); writeShort(0) // channels, bits per sample, compression id, packet size
        writeInt(RATE shl 16)
    }
    fun moov(mdatOffset: Int) = box("moov",
        fullBox("mvhd", 0, ints(0, 0, RATE, samples, 0x10000), bytes { writeShort(0x100); writeShort(0) }, ints(0, 0), MATRIX,
            ints(0, 0, 0, 0, 0, 0, 2)),
        box("trak",
            fullBox("tkhd", 7, ints(0, 0, 1, 0, samples, 0, 0), bytes { writeShort(0); writeShort(0); writeShort(0x100); writeShort(0) },
                MATRIX, ints(0, 0)),
            box("mdia",
                fullBox("mdhd", 0, ints(0, 0, RATE, samples), bytes { writeShort(0x55C4); writeShort(0) }), // language "und"
                fullBox("hdlr", 0, ints(0), bytes { writeBytes("soun") }, ints(0, 0, 0), bytes { writeBytes("SoundHandler"); writeByte(0) }),
                box("minf",
                    fullBox("smhd", 0, ints(0)),
                    box("dinf", fullBox("dref", 0, ints(1), fullBox("url ", 1))),
                    box("stbl",
                        fullBox("stsd", 0, ints(1), box("sowt", soundEntry)),
                        fullBox("stts", 0, ints(1, samples, 1)),
                        fullBox("stsc", 0, ints(1, 1, samples, 1)),
                        fullBox("stsz", 0, ints(2, samples)),
                        fullBox("stco", 0, ints(1, mdatOffset)))))))
    val mdatOffset = ftyp.size + moov(0).size + 8
    return ftyp + moov(mdatOffset) + box("mdat", pcm)
}

internal fun pngFile(color: String, width: Int, height: Int): ByteArray {
    val rgb = color.removePrefix("#").toInt(16)
    val row = ByteArray(1 + 3 * width) // filter type 0, then RGB pixels
    for (x in 0 until width) {
        row[1 + 3 * x] = (rgb shr 16).toByte(); row[2 + 3 * x] = (rgb shr 8).toByte(); row[3 + 3 * x] = rgb.toByte()
    }
    val pixels = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { z -> repeat(height) { z.write(row) } } }
    fun chunk(type: String, data: ByteArray) = bytes {
        val typed = type.toByteArray() + data
        writeInt(data.size); write(typed); writeInt(CRC32().apply { update(typed) }.value.toInt())
    }
    val header = bytes { writeInt(width); writeInt(height); write(byteArrayOf(8, 2, 0, 0, 0)) } // 8-bit RGB
    return byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10) +
        chunk("IHDR", header) + chunk("IDAT", pixels.toByteArray()) + chunk("IEND", ByteArray(0))
}
