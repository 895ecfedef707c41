package com.norterio.drivosdk;

/** Composable content: invoked with the runtime's composer and its changed flags. */
public interface ComposableContent extends Lambda2 {
}
