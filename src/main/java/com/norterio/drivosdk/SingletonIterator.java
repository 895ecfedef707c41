/*
 * Iterator that yields a single value once: the first next returns it and sets done, after which
 * hasNext is false and next throws NoSuchElementException.
 */
package com.norterio.drivosdk;

import java.util.NoSuchElementException;

public final class SingletonIterator extends IteratorBase {

    public final Object value;
    public boolean done;

    public SingletonIterator(Object value) {
        super(0);
        this.value = value;
    }

    @Override
    public final boolean hasNext() {
        return !this.done;
    }

    @Override
    public final Object next() {
        if (this.done) {
            throw new NoSuchElementException();
        }
        this.done = true;
        return this.value;
    }
}
