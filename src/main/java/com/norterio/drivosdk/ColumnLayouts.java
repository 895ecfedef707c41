package com.norterio.drivosdk;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.ui.Alignment;

/** Foundation's column measure policy, remembered for its arrangement and alignment. */
public final class ColumnLayouts {
    private ColumnLayouts() {
    }

    public static LayoutPolicy policy(Arrangement.Vertical arrangement, Alignment.Horizontal alignment, UiComposer composer) {
        return new LayoutPolicy(ColumnKt.columnMeasurePolicy(arrangement, alignment, composer.composer, 0));
    }
}
