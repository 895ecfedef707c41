package com.norterio.drivosdk;

import androidx.compose.ui.res.StringResources_androidKt;

/** A string resource of the composition's context. */
public final class StringLookup {
    private StringLookup() {
    }

    public static String string(int id, UiComposer composer) {
        return StringResources_androidKt.stringResource(id, composer.composer, 0);
    }
}
