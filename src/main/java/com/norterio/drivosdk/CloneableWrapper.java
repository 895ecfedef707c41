/*
 * Exposes the container held by BuilderBase through ContainerProvider and implements clone by
 * returning copy().
 */
package com.norterio.drivosdk;

public final class CloneableWrapper extends BuilderBase implements ContainerProvider {

    @Override
    public final Container getContainer() {
        return container;
    }

    @Override
    public final Object clone() {
        return copy();
    }

    public CloneableWrapper(Container container) {
        super(container);
    }
}
