package com.norterio.drivosdk;

import androidx.compose.runtime.Applier;

/** An applier of the UI's layout node tree. */
public interface UiApplier<N> extends Applier<N> {
}
