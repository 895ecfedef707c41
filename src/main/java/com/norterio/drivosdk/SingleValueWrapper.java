/*
 * Wraps a single WrappedValue and delegates toString to it, adding no text of its own.
 */
package com.norterio.drivosdk;

public final class SingleValueWrapper
{
    public final WrappedValue value;
    
    public SingleValueWrapper(final WrappedValue value) {
        this.value = value;
    }
    
    @Override
    public final String toString() {
        return this.value.toString();
    }
}
