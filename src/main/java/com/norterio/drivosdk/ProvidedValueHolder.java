/*
 * Composition-local provider that stacks its own padding on top of insets consumed further up.
 * When locals update, it reads the current consumedInsets value, combines it with a padding form
 * of its own provider and stores the result in a mutable state. getValue returns that state under
 * the same key, so descendants see the accumulated total.
 */
package com.norterio.drivosdk;

import kotlin.jvm.internal.Intrinsics;

public final class ProvidedValueHolder implements LocalConsumer, LocalProvider {

    public final InsetValues provider;
    /**
     * Holds EmptyInsets until the first onLocalsUpdated call.
     */
    public final MutableValue state = StateFactory.mutableState(new EmptyInsets(), StatePolicy.DEFAULT);

    public ProvidedValueHolder(InsetValues insetValues) {
        this.provider = insetValues;
    }

    /**
     * Equality and hash depend only on the provider insets, never on the current state.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProvidedValueHolder)) {
            return false;
        }
        return Intrinsics.areEqual(((ProvidedValueHolder) obj).provider, this.provider);
    }

    @Override // com.norterio.drivosdk.LocalProvider
    public final LocalKey getKey() {
        return WindowInsetLocals.consumedInsets;
    }

    @Override // com.norterio.drivosdk.LocalProvider
    public final Object getValue() {
        return this.state.getValue();
    }

    @Override
    public final int hashCode() {
        return this.provider.hashCode();
    }

    @Override // com.norterio.drivosdk.LocalConsumer
    public final void onLocalsUpdated(LocalReader reader) {
        InsetsValue insets = (InsetsValue) reader.read(WindowInsetLocals.consumedInsets);
        this.state.setValue(new CombinedInsets(new PaddingInsets(this.provider), insets));
    }
}
