/*
 * A context element that reports a scale factor of 1.0 and otherwise behaves as a single-element
 * context. fold applies the operation to itself once, and get, plus and minusKey are delegated to
 * ContextOps with this as the element. Every method switches on variant, but both branches are
 * identical, so variant 0 and any other value behave the same.
 */
package com.norterio.drivosdk;

import kotlin.jvm.functions.Function2;

public final class IdentityWrapper implements DurationScaleElement {
    /**
     * Shared variant-0 instance. Because variant does not change behaviour, it can serve every
     * caller.
     */
    public static final IdentityWrapper INSTANCE = new IdentityWrapper(0);

    public final int variant;

    public IdentityWrapper(int variant) {
        this.variant = variant;
    }

    @Override // com.norterio.drivosdk.ExecutionContext
    public final ExecutionContext minusKey(ContextKey key) {
        switch (this.variant) {
            case 0:
                return ContextOps.minusKey(this, key);
            default:
                return ContextOps.minusKey(this, key);
        }
    }

    @Override // com.norterio.drivosdk.ExecutionContext
    public final Object fold(Object obj, Function2 operation) {
        switch (this.variant) {
            case 0:
                // With no inner elements, fold is a single call: operation(initial, this).
                return operation.invoke(obj, this);
            default:
                return operation.invoke(obj, this);
        }
    }

    @Override // com.norterio.drivosdk.DurationScaleElement
    public final float getScaleFactor() {
        switch (this.variant) {
            case 0:
                return 1.0f;
            default:
                return 1.0f;
        }
    }

    @Override // com.norterio.drivosdk.ExecutionContext
    public final ExecutionContext plus(ExecutionContext context) {
        switch (this.variant) {
            case 0:
                return ContextOps.plus(this, context);
            default:
                return ContextOps.plus(this, context);
        }
    }

    @Override // com.norterio.drivosdk.ExecutionContext
    public final ContextElement get(ContextKey key) {
        switch (this.variant) {
            case 0:
                return ContextOps.get(this, key);
            default:
                return ContextOps.get(this, key);
        }
    }
}
