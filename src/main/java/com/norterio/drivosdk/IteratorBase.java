package com.norterio.drivosdk;

import java.util.Iterator;

/** A read-only iterator: remove is not supported. */
public abstract class IteratorBase implements Iterator {
    protected IteratorBase(int index) {
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Read-only iterator.");
    }
}
