/*
 * Gives compiled screens a ColumnScope whose members all forward to foundation's
 * ColumnScopeInstance, held in a static field, so this class adds no layout behaviour of its own.
 * Callers use either the shared instance or the static weight shortcut.
 */
package com.norterio.drivosdk;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.foundation.layout.ColumnScopeInstance;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.layout.Measured;
import androidx.compose.ui.layout.VerticalAlignmentLine;

import kotlin.jvm.functions.Function1;

/** A column's scope: foundation's ColumnScope, with the weight that the compiled screens call. */
public final class ColumnArea implements ColumnScope {
    public static final ColumnArea instance = new ColumnArea();

    /**
     * Every call below goes through this one scope.
     */
    private static final ColumnScope scope = ColumnScopeInstance.INSTANCE;

    /** The modifier that gives a child weight's share of the column's height, filling it. */
    public static Modifier weight(Modifier modifier, float weight) {
        // Passes fill as true, so weight(m, 2f) equals the instance method called with weight 2
        // and fill true.
        return scope.weight(modifier, weight, true);
    }

    @Override
    public Modifier weight(Modifier modifier, float weight, boolean fill) {
        return scope.weight(modifier, weight, fill);
    }

    @Override
    public Modifier align(Modifier modifier, Alignment.Horizontal alignment) {
        return scope.align(modifier, alignment);
    }

    @Override
    public Modifier alignBy(Modifier modifier, VerticalAlignmentLine alignmentLine) {
        return scope.alignBy(modifier, alignmentLine);
    }

    @Override
    public Modifier alignBy(Modifier modifier, Function1<? super Measured, Integer> alignmentLineBlock) {
        return scope.alignBy(modifier, alignmentLineBlock);
    }
}
