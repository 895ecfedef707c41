package com.norterio.drivosdk

suspend fun observeState(owner: LogManager) {
    // entries is a state flow: collecting it never ends, so this returns only by cancellation.
    val value: DataFlow = owner.entries
    value.collect(LogStateCollector(owner))
}
