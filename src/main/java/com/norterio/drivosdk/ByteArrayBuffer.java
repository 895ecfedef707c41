package com.norterio.drivosdk;

import java.io.ByteArrayOutputStream;

/** A byte stream whose buffer can be read without a copy. */
public final class ByteArrayBuffer extends ByteArrayOutputStream {
    public ByteArrayBuffer(int size) {
        super(size);
    }

    public byte[] buffer() {
        return buf;
    }
}
