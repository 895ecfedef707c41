/*
 * Stand-in: the media player engine's extractor parts that the frame extractor (FrameExtractor)
 * works with: the extractor interface, its buffered input, the track sink with its track ids and
 * seek map, the payload reader that splits AC-4 sync frames, and the engine's read exceptions.
 */
package com.norterio.drivosdk

import java.io.ByteArrayInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream

/** Reads a media container's frames from an input and hands them to a [TrackSink]. */
interface MediaExtractor {
    fun release()

    fun seek(position: Long, timeUs: Long)

    /** Whether the input holds this extractor's format. */
    @Throws(IOException::class)
    fun sniff(input: InputSource): Boolean

    fun init(output: TrackSink)

    /** Reads on; -1 at the end of the input. */
    @Throws(IOException::class)
    fun read(input: InputSource, seekPosition: SeekPosition): Int
}

/** Where an extractor reads its bytes from. */
interface InputSource

/**
 * An input over [stream] that can be peeked ahead of its read position; the peeked bytes are kept
 * until [read] takes them.
 */
class BufferedInputSource(private val stream: InputStream) : InputSource {
    constructor(data: ByteArray) : this(ByteArrayInputStream(data))

    /** Bytes taken from the stream and not yet read. */
    private var buffered = ByteArray(0)

    /** How far peeking is ahead of the read position; setting 0 restarts peeking there. */
    @JvmField
    var peekPosition = 0

    /** Buffers [count] bytes ahead of the read position; false when the stream ends first. */
    private fun buffer(count: Int): Boolean {
        while (buffered.size < count) {
            val chunk = ByteArray(count - buffered.size)
            val read = stream.read(chunk)
            if (read == -1) return false
            buffered += chunk.copyOf(read)
        }
        return true
    }

    /** Peeks [length] bytes into [target] at [offset]; see [advancePeek] for the end of the input. */
    fun peekFully(target: ByteArray, offset: Int, length: Int, allowEndOfInput: Boolean): Boolean {
        if (!advancePeek(length, allowEndOfInput)) return false
        buffered.copyInto(target, offset, peekPosition - length, peekPosition)
        return true
    }

    /** Moves peeking on [length] bytes; past the end of the input that is false when [allowEndOfInput], else an EOFException. */
    fun advancePeek(length: Int, allowEndOfInput: Boolean): Boolean {
        if (!buffer(peekPosition + length)) {
            if (allowEndOfInput) return false
            throw EOFException()
        }
        peekPosition += length
        return true
    }

    /** Reads up to [length] bytes, the peeked ones first; -1 at the end. Peeking restarts at the new read position. */
    fun read(target: ByteArray, offset: Int, length: Int): Int {
        peekPosition = 0
        if (buffered.isEmpty()) return stream.read(target, offset, length)
        val count = minOf(length, buffered.size)
        buffered.copyInto(target, offset, 0, count)
        buffered = buffered.copyOfRange(count, buffered.size)
        return count
    }
}

/** Where a read asks its caller to seek to; the frame extractor never asks. */
class SeekPosition

/** Takes an extractor's tracks, their frames and its seek map. */
interface TrackSink {
    /** Declares the track [id]. */
    fun track(id: Int)

    /** One whole frame of track [trackId], starting at [timeUs]. */
    fun frame(trackId: Int, timeUs: Long, data: ByteArray)

    /** No more tracks follow. */
    fun endTracks()

    fun setSeekMap(seekMap: UnseekableMap)
}

/** Track ids from [firstId] on, [increment] apart. */
class TrackIdGenerator(firstId: Int, private val increment: Int) {
    private var id = firstId

    fun nextId(): Int {
        val next = id
        id += increment
        return next
    }
}

/** A seek map of a stream that can only be read from its start; [durationUs] may be unknown. */
class UnseekableMap(val durationUs: Long)

/**
 * Splits AC-4 sync frames (sync word 0xAC40, or 0xAC41 with a 2-byte CRC) out of the bytes that it
 * is given, read after read, and hands each whole frame, header included, to its track at
 * [timeUs]. A plain stand-in: every frame lasts a fixed [frameDurationUs] (by default 2048 samples
 * at 48 kHz) instead of the frame rate in the frame's table of contents.
 */
class PayloadReader(private val frameDurationUs: Int = DEFAULT_FRAME_DURATION_US) {
    /** The compiled form of a call with default arguments: bit 0 of [defaults] takes the default duration. */
    constructor(frameDurationUs: Int, defaults: Int, marker: Any?) :
        this(if (defaults and 1 != 0) DEFAULT_FRAME_DURATION_US else frameDurationUs)

    /** Where the next frame starts. */
    @JvmField
    var timeUs = 0L

    private lateinit var output: TrackSink
    private var trackId = 0

    /** Bytes of a frame whose end has not come yet. */
    private var pending = ByteArray(0)

    /** Drops the frame begun before the seek. */
    fun seek() {
        pending = ByteArray(0)
    }

    fun createTracks(output: TrackSink, idGenerator: TrackIdGenerator) {
        trackId = idGenerator.nextId()
        output.track(trackId)
        this.output = output
    }

    /** Takes the bytes of [data] from its position to its limit. */
    fun consume(data: ByteReader) {
        val bytes = pending + data.data.copyOfRange(data.position, data.limit)
        data.position = data.limit
        val frames = ByteReader(bytes)
        var start = 0
        while (bytes.size - start >= 2) {
            frames.position = start
            val syncWord = frames.readUnsignedShort()
            if (syncWord != 0xAC40 && syncWord != 0xAC41) {
                start++
                continue
            }
            if (frames.bytesLeft() < 2) break
            var size = frames.readUnsignedShort()
            var headerSize = 4
            if (size == 0xFFFF) {
                if (frames.bytesLeft() < 3) break
                size = frames.readUnsignedInt24()
                headerSize = 7
            }
            val end = start + headerSize + size + if (syncWord == 0xAC41) 2 else 0
            if (end > bytes.size) break
            output.frame(trackId, timeUs, bytes.copyOfRange(start, end))
            timeUs += frameDurationUs
            start = end
        }
        pending = bytes.copyOfRange(start, bytes.size)
    }

    companion object {
        const val DEFAULT_FRAME_DURATION_US = 42_667
    }
}

/** The engine's read errors, as the extractors declare them. */
class ReadException : IOException()

class InputReadException : IOException()

class SourceReadException : IOException()

class StreamException : IOException()

class SourceIoException : IOException()

class DataReadException : IOException()
