/*
 * Tests the media pieces: FrameExtractor's sniffing, setup, reading and seeking over sync frames;
 * FrameUpdater's texture updates on its handler; DelegatingBaseState forwarding to a
 * PlaybackSource; and the retriever and file-descriptor helpers. Frames records what the extractor
 * hands on, and Trickle forces frames to arrive split across reads. readAll feeds one input source
 * until the extractor reports the end. The extractor tests build their inputs from three fixed
 * frames and an ID3 tag.
 */
package com.norterio.drivosdk

import android.graphics.SurfaceTexture
import android.media.MediaDataSource
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.system.OsConstants
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
class MediaPiecesTest {
    /** Collects what an extractor hands on. */
    private class Frames : TrackSink {
        /**
         * Every track id passed to track.
         */
        val tracks = mutableListOf<Int>()
        /**
         * Each frame as its time in microseconds with its bytes.
         */
        val frames = mutableListOf<Pair<Long, ByteArray>>()
        var ended = false
        /**
         * The seek map the extractor sets.
         */
        var map: UnseekableMap? = null

        override fun track(id: Int) { tracks += id }
        override fun frame(trackId: Int, timeUs: Long, data: ByteArray) { frames += timeUs to data }
        override fun endTracks() { ended = true }
        override fun setSeekMap(seekMap: UnseekableMap) { map = seekMap }
    }

    /** Gives at most five bytes a read, so frames come split across reads. */
    private class Trickle(bytes: ByteArray) : InputStream() {
        private val input = ByteArrayInputStream(bytes)
        override fun read() = input.read()
        /**
         * Each bulk read is capped at five bytes, so the 7- and 8-byte frames always span at least
         * two reads.
         */
        override fun read(b: ByteArray, off: Int, len: Int) = input.read(b, off, minOf(len, 5))
    }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** Sync frames in their three header forms: plain, with CRC, and with a 24-bit size. */
    private val plain = bytes(0xAC, 0x40, 0, 3, 1, 2, 3)
    /**
     * Frame lengths are 7, 8 and 8 bytes, so the stream is 30 bytes.
     */
    private val withCrc = bytes(0xAC, 0x41, 0, 2, 4, 5, 0xEE, 0xEE)
    private val wide = bytes(0xAC, 0x40, 0xFF, 0xFF, 0, 0, 1, 6)
    private val stream = plain + withCrc + wide + plain

    /** An ID3 tag of 200 body bytes (synch-safe 0 0 1 0x48). */
    private val id3 = bytes(0x49, 0x44, 0x33, 4, 0, 0, 0, 0, 1, 0x48) + ByteArray(200)

    private fun readAll(extractor: FrameExtractor, input: BufferedInputSource) {
        // read gives -1 at the end of input, and every call gets a new SeekPosition.
        while (extractor.read(input, SeekPosition()) != -1) Unit
    }

    @Test
    fun frameExtractorSniffsSetsUpAndReadsFramesAcrossReads() {
        val extractor = FrameExtractor()
        // A sync frame is found after a whole ID3 tag and after one leading zero byte, but not in
        // 8200 zero bytes.
        assertTrue(extractor.sniff(BufferedInputSource(id3 + stream)))
        assertFalse(extractor.sniff(BufferedInputSource(ByteArray(8200))))
        assertTrue(extractor.sniff(BufferedInputSource(bytes(0) + stream)))

        val sink = Frames()
        // init registers track 0, ends the track list and sets a seek map whose duration is
        // Long.MIN_VALUE + 1.
        extractor.init(sink)
        assertEquals(listOf(0), sink.tracks)
        assertTrue(sink.ended)
        assertEquals(-9223372036854775807L, sink.map!!.durationUs)

        readAll(extractor, BufferedInputSource(Trickle(id3 + stream)))
        // Each frame moves time by 42,667 µs, whatever its size. Each frame's bytes come whole,
        // header included, even when a frame is split across reads.
        assertEquals(listOf(0L, 42_667L, 85_334L, 128_001L), sink.frames.map { it.first })
        assertArrayEquals(withCrc, sink.frames[1].second)
        assertArrayEquals(wide, sink.frames[2].second)
    }

    @Test
    fun frameExtractorSeekRestartsTimeAndDropsTheFrameBegun() {
        val extractor = FrameExtractor()
        val sink = Frames()
        extractor.init(sink)
        // Only plain and the first four of withCrc's eight bytes are read before the seek.
        readAll(extractor, BufferedInputSource(plain + withCrc.copyOf(4)))
        extractor.seek(0, 0)
        readAll(extractor, BufferedInputSource(withCrc.copyOfRange(4, 8) + plain))
        // The seek sets time back to 0 and drops the partly read frame. The rest of withCrc that
        // follows is skipped, and plain comes again at time 0.
        assertEquals(listOf(0L, 0L), sink.frames.map { it.first })
        assertArrayEquals(plain, sink.frames[1].second)
    }

    @Test
    fun frameUpdaterUpdatesTheTextureOnItsHandler() {
        var updates = 0
        val texture = object : SurfaceTexture(0) {
            override fun updateTexImage() { updates++ }
        }
        val updater = FrameUpdater(Handler(Looper.getMainLooper()))
        // Without a texture, nothing is updated, even after the looper runs.
        updater.onFrameAvailable(texture)
        shadowOf(Looper.getMainLooper()).idle()
        updater.texture = texture
        updater.onFrameAvailable(texture)
        // The update waits for the handler's looper, so it has not happened yet.
        assertEquals(0, updates)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, updates)

        updater.texture = object : SurfaceTexture(0) {
            override fun updateTexImage() = throw IllegalStateException("abandoned")
        }
        // A texture whose update throws IllegalStateException must not make run throw.
        updater.run()
    }

    @Test
    fun delegatingStateHandsOnToItsDelegate() {
        val timeline = PlaybackTimeline()
        val prepared = PlaybackTimeline()
        val entry = MediaEntry()
        val delegate = object : PlaybackSource() {
            var observer: TransferObserver? = null
            var updated: MediaEntry? = null
            override fun initialTimeline() = timeline
            override fun mediaEntry() = entry
            override fun hasSingleWindow() = true
            override fun updateMediaEntry(entry: MediaEntry) { updated = entry }
            override fun prepareInternal(observer: TransferObserver?) {
                this.observer = observer
                refreshTimeline(prepared)
            }
        }
        // Every call on the state must reach this delegate, and the delegate's refreshTimeline
        // must reach onDelegateResult.
        val state = object : DelegatingBaseState(delegate) {
            var result: PlaybackTimeline? = null
            override fun onDelegateResult(result: PlaybackTimeline) { this.result = result }
        }
        assertSame(timeline, state.initialTimeline())
        assertSame(entry, state.mediaEntry())
        assertTrue(state.hasSingleWindow())
        val newEntry = MediaEntry()
        state.updateMediaEntry(newEntry)
        assertSame(newEntry, delegate.updated)

        val observer = object : TransferObserver {}
        state.prepareInternal(observer)
        assertSame(observer, delegate.observer)
        // Preparing creates the event handler on the main looper and passes the observer through
        // unchanged.
        assertSame(Looper.getMainLooper(), state.eventHandler!!.looper)
        assertSame(prepared, state.result)
    }

    @Test
    fun retrieverTakesAMediaDataSourceAndFileDescriptorsSeek() {
        val source = object : MediaDataSource() {
            override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int) = -1
            override fun getSize() = 0L
            override fun close() {}
        }
        // The metadata is registered under the same source that the helper later gives the
        // retriever.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        val retriever = MediaMetadataRetriever()
        MediaRetrieverHelper.setDataSource(retriever, source)
        assertEquals("1000", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))

        // Under Robolectric, Os keeps SEEK_SET and SEEK_CUR offsets per descriptor; dup and close have no native side.
        FileInputStream(File.createTempFile("media", ".bin").apply { deleteOnExit() }).use { input ->
            assertEquals(4L, FileDescriptorUtils.seekFd(input.fd, 4, OsConstants.SEEK_SET))
            // seekFd returns the new offset: 4 after SEEK_SET to 4, then 6 after SEEK_CUR by 2,
            // even on the empty file.
            assertEquals(6L, FileDescriptorUtils.seekFd(input.fd, 2, OsConstants.SEEK_CUR))
        }
    }
}
