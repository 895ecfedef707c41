package com.norterio.drivosdk

import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer

/** Index ranges as the beacon code takes them. */
object RangeFactory {
    /** From [start] up to, not including, [end]. */
    @JvmStatic
    fun rangeOf(start: Int, end: Int): IntRange = start until end

    @JvmStatic
    fun checkPosition(index: Int, size: Int) {
        if (index < 0 || index > size) throw IndexOutOfBoundsException("index: $index, size: $size")
    }
}

/** List steps as the beacon code takes them. */
object ListUtils {
    @JvmStatic
    fun <T> plus(first: Collection<T>, second: Iterable<T>): List<T> = first + second

    @JvmStatic
    fun <T> plus(first: Collection<T>, element: T): List<T> = first + element

    @JvmStatic
    fun toByteArray(bytes: Collection<Byte>): ByteArray = bytes.toByteArray()

    @JvmStatic
    fun <T> first(list: List<T>): T = list.first()

    @JvmStatic
    fun <T> firstOrNull(list: List<T>): T? = list.firstOrNull()

    @JvmStatic
    fun <T> take(count: Int, items: Iterable<T>): List<T> = items.take(count)
}

/** Byte array steps as the beacon code takes them. */
object ByteArrayUtils {
    @JvmStatic
    fun slice(bytes: ByteArray, indices: IntRange): List<Byte> = bytes.slice(indices)

    @JvmStatic
    fun drop(count: Int, bytes: ByteArray): List<Byte> = bytes.drop(count)

    @JvmStatic
    fun plus(first: ByteArray, second: ByteArray): ByteArray = first + second

    @JvmStatic
    fun copyInto(destinationOffset: Int, startIndex: Int, endIndex: Int, source: ByteArray, destination: ByteArray): ByteArray =
        source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

/**
 * A byte array read from [position] up to its limit, as media parsers read headers; its companion
 * reads and writes the numbers and hex text of the beacon's messages.
 */
class ByteReader(@JvmField val data: ByteArray) {
    var position = 0

    constructor(limit: Int) : this(ByteArray(limit))

    fun skipBytes(count: Int) {
        position += count
    }

    fun readUnsignedByte() = data[position++].toInt() and 0xff

    /** Where reading stops; the bytes past it are not part of what was read in. */
    var limit = data.size

    fun bytesLeft() = limit - position

    /** Big-endian, as are the other multi-byte reads. */
    fun readUnsignedShort() = (readUnsignedByte() shl 8) or readUnsignedByte()

    fun readUnsignedInt24() = (readUnsignedShort() shl 8) or readUnsignedByte()

    /** Four bytes of seven bits each, as ID3 sizes are written. */
    fun readSynchSafeInt() = (readUnsignedByte() shl 21) or (readUnsignedByte() shl 14) or (readUnsignedByte() shl 7) or readUnsignedByte()

    companion object {
    /** The unsigned little-endian number in [length] bytes from [offset]. */
    @JvmStatic
    fun readUInt(bytes: ByteArray, offset: Int, length: Int): Int {
        var value = 0
        for (i in length - 1 downTo 0) value = (value shl 8) or (bytes[offset + i].toInt() and 0xff)
        return value
    }

    @JvmStatic
    fun toHexString(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    @JvmStatic
    fun hexToBytes(hex: String): ByteArray = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    @JvmStatic
    fun longToBytes(value: Long): ByteArray = ByteBuffer.allocate(8).putLong(value).array()

    /** An empty space of [modifier]'s size, in a compiled screen. */
    @JvmStatic
    fun spacer(composer: UiComposer, modifier: Modifier) = composer.composer.compose { Spacer(modifier) }
    }
}

object StreamUtils {
    @JvmStatic
    fun copyTo(input: InputStream, output: OutputStream): Long = input.copyTo(output)

    /** Closes [closeable]; an error while closing is added to [cause], when there is one. */
    @JvmStatic
    fun closeFinally(closeable: Closeable?, cause: Throwable?) {
        if (closeable == null) return
        if (cause == null) {
            closeable.close()
        } else {
            try {
                closeable.close()
            } catch (closeError: Throwable) {
                cause.addSuppressed(closeError)
            }
        }
    }
}

object StringSplitter {
    @JvmStatic
    fun split(text: String, delimiters: Array<String>): List<String> = text.split(*delimiters)
}
