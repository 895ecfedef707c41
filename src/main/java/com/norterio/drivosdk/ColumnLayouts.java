/*
 * Gives compiled screens foundation's column measure policy, taking the runtime composer out of
 * UiComposer.
 */
package com.norterio.drivosdk;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.layout.MeasurePolicy;

/** Foundation's column measure policy, remembered for its arrangement and alignment. */
public final class ColumnLayouts {
    /**
     * Private, so the class only holds the static method.
     */
    private ColumnLayouts() {
    }

    public static MeasurePolicy policy(Arrangement.Vertical arrangement, Alignment.Horizontal alignment, UiComposer composer) {
        return ColumnKt.columnMeasurePolicy(arrangement, alignment, composer.composer, 0);
    }
}
