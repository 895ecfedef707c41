package com.norterio.drivosdk

suspend fun observeState(owner: LogManager) {
    // The cast throws ClassCastException if entries holds anything other than a DataFlow.
    val value: DataFlow = owner.store.entries.value as DataFlow
    value.collect(LogStateCollector(owner))
}
