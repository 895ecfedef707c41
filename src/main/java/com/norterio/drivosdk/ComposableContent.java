package com.norterio.drivosdk;

import kotlin.jvm.functions.Function2;

/** Composable content: invoked with the runtime's composer and its changed flags. */
public interface ComposableContent extends Function2<Object, Object, Object> {
}
