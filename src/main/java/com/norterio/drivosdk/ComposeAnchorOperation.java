/*
 * Attaches a composition to an anchor when executed. It takes no int parameters and two object
 * parameters: slot 0 is named "anchor" and slot 1 "composition".
 */
package com.norterio.drivosdk;

public final class ComposeAnchorOperation extends ComposeOperation {

    /**
     * The constructor arguments are 0 int parameters, 2 object parameters and flags 1, matching
     * the two named object slots.
     */
    public static final ComposeAnchorOperation DEFAULT = new ComposeAnchorOperation(0, 2, 1);

    @Override
    public final String getArgumentName(int parameterIndex) {
        if (ParameterIndex.isSame(parameterIndex, 0)) {
            return "anchor";
        } else if (ParameterIndex.isSame(parameterIndex, 1)) {
            return "composition";
        } else {
            return super.getArgumentName(parameterIndex);
        }
    }

    /**
     * Slot 0 must hold a CompositionAnchor and slot 1 a CompositionRef, or the casts throw
     * ClassCastException.
     */
    @Override
    public final void execute(OperationArgs context, NodeApplier applier, SlotWriter slots, RememberTracker rememberTracker) {
        ((CompositionAnchor) context.getObject(0)).attach((CompositionRef) context.getObject(1));
    }

    public ComposeAnchorOperation(int intParameters, int objectParameters, int flags) {
        super(intParameters, objectParameters, flags);
    }
}
