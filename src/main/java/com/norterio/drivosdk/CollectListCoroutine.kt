package com.norterio.drivosdk

import androidx.compose.foundation.interaction.InteractionSource as EventStream

internal suspend fun collectList(source: EventStream, collectorFactory: CollectorFactory) {
    // A new list is created on every call and is visible only to the collector.
    val list = mutableListOf<Any?>()
    source.bus.collect(ListCollector2(list, collectorFactory, 0))
}
