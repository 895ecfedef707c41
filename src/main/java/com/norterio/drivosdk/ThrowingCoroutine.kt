package com.norterio.drivosdk

import kotlinx.coroutines.flow.FlowCollector

// Collecting this source never completes normally.
suspend fun throwAfterFlow(flow: FlowSource, frame: FlowCollector<Any?>) {
    // The exception escapes this function uncaught and reaches the caller.
    flow.collect(frame)
}
