/*
 * Collects source's interactions through an InteractionCollector given a fresh empty list and
 * collectorFactory.
 */
package com.norterio.drivosdk

import androidx.compose.foundation.interaction.InteractionSource

internal suspend fun collectList(source: InteractionSource, collectorFactory: CollectorFactory) {
    val list = mutableListOf<Any?>()
    source.interactions.collect(InteractionCollector(list, collectorFactory, 0))
}
