/*
 * Extracts a stream of sync-word-framed audio frames. sniff accepts input only after finding four
 * frames back to back, and read hands raw chunks of up to 16384 bytes to one PayloadReader that
 * does all parsing. init must run first so the reader's tracks exist. The stream is declared
 * unseekable, and seek only resets the reader and the started flag, so the next read restarts
 * timestamps at zero.
 */
package com.norterio.drivosdk;

import java.io.EOFException;
import java.io.InterruptedIOException;

public final class FrameExtractor implements MediaExtractor {
    public final PayloadReader payloadReader = new PayloadReader(0, 1, null);
    public boolean started;
    public final ByteReader buffer = new ByteReader(16384);

    @Override
    public final void release() {
    }

    @Override
    public final void seek(long j, long j2) {
        this.started = false;
        this.payloadReader.seek();
    }

    @Override
    public final boolean sniff(InputSource input) throws ReadException, InputReadException, SourceReadException,
            StreamException, SourceIoException, DataReadException, EOFException, InterruptedIOException {
        ByteReader scratch = new ByteReader(10);
        int syncByteCount = 0;
        BufferedInputSource source = (BufferedInputSource) input;
        // Skip any leading ID3 tags (0x494433 is "ID3").
        while (true) {
            source.peekFully(scratch.data, 0, 10, false);
            scratch.setPosition(0);
            if (scratch.readUnsignedInt24() != 4801587) {
                break;
            }
            scratch.skipBytes(3);
            // The tag size excludes the 10-byte header, which is why 10 is added to the running
            // offset.
            int tagSize = scratch.readSynchSafeInt();
            syncByteCount += tagSize + 10;
            source.advancePeek(tagSize, false);
        }
        // Rewinds the peek and skips all tags at once, so the frame search and headerPosition both
        // start at the first byte after the tags.
        source.peekPosition = 0;
        source.advancePeek(syncByteCount, false);
        int syncFrameCount = 0;
        int headerPosition = syncByteCount;
        while (true) {
            source.peekFully(scratch.data, 0, 7, false);
            scratch.setPosition(0);
            int syncWord = scratch.readUnsignedShort();
            // Sync words 0xAC40 and 0xAC41; the latter adds a 2-byte CRC.
            if (syncWord == 44096 || syncWord == 44097) {
                syncFrameCount++;
                if (syncFrameCount >= 4) {
                    return true;
                }
                byte[] frame = scratch.data;
                int frameLengthOrEnd;
                if (frame.length < 7) {
                    frameLengthOrEnd = -1;
                } else {
                    // Bytes 2-3 give the frame size; 65535 means the real size is the 24-bit value
                    // in bytes 4-6, with a 7-byte header instead of 4. Example: sync 0xAC41 with
                    // bytes 2-3 equal to 0x0100 gives 256 + 4 + 2 = 262, and since 7 bytes are
                    // already peeked the next skip is 255.
                    int i = ((frame[2] & 255) << 8) | (frame[3] & 255);
                    int frameSize;
                    int length;
                    if (i == 65535) {
                        length = (frame[5] & 255) << 8;
                        frameSize = (length | (frame[6] & 255)) | ((frame[4] & 255) << 16);
                        length = 7;
                    } else {
                        frameSize = i;
                        length = 4;
                    }
                    if (syncWord == 44097) {
                        length += 2;
                    }
                    frameLengthOrEnd = frameSize + length;
                }
                if (frameLengthOrEnd == -1) {
                    return false;
                }
                source.advancePeek(frameLengthOrEnd - 7, false);
            } else {
                // On a mismatch the search restarts one byte further on with the frame count
                // reset; after 8192 bytes past the tags without four frames in a row, sniffing
                // gives up.
                source.peekPosition = 0;
                headerPosition++;
                if (headerPosition - syncByteCount >= 8192) {
                    return false;
                }
                source.advancePeek(headerPosition, false);
                syncFrameCount = 0;
            }
        }
    }

    @Override
    public final void init(TrackSink output) {
        TrackIdGenerator idGenerator = new TrackIdGenerator(0, 1);
        this.payloadReader.createTracks(output, idGenerator);
        output.endTracks();
        // The seek map is built with a fixed long value.
        output.setSeekMap(new UnseekableMap(-9223372036854775807L));
    }

    @Override
    public final int read(InputSource input, SeekPosition position) throws ReadException, InputReadException,
            SourceReadException, StreamException, SourceIoException, DataReadException, EOFException,
            InterruptedIOException {
        ByteReader reader = this.buffer;
        // Returns -1 only at end of input; any other read, even a short one, yields 0 once its
        // bytes are consumed.
        int bytesRead = ((BufferedInputSource) input).read(reader.data, 0, 16384);
        if (bytesRead == -1) {
            return -1;
        }
        reader.setPosition(0);
        reader.setLimit(bytesRead);
        PayloadReader payload = this.payloadReader;
        if (!this.started) {
            payload.timeUs = 0;
            this.started = true;
        }
        payload.consume(reader);
        return 0;
    }
}
