package com.norterio.drivosdk;

import kotlin.coroutines.Continuation;

/** The continuation that a suspend function's frame completes. */
public interface CoroutineCallback extends Continuation<Object> {
}
