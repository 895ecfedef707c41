package com.norterio.drivosdk;

/** A composable entry point's content. */
public interface SuspendFunction2 extends ComposableContent {
}
