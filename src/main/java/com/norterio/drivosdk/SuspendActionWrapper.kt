package com.norterio.drivosdk

import kotlinx.coroutines.flow.FlowCollector

class SuspendActionWrapper(
    val callback: suspend (Any?) -> Boolean,
    val holder: ValueHolder,
    val kind: Int,
) : FlowCollector<Any?> {

    // Keeps the first value the callback accepts and stops the collection.
    override suspend fun emit(value: Any?) {
        // StopException carries this wrapper, so the stop can be traced to this collector; later
        // values are never seen.
        val result = callback(value)
        if (result) {
            holder.value = value
            throw StopException(this)
        }
    }
}
