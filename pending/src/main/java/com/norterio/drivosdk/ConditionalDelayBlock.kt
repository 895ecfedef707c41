package com.norterio.drivosdk

import kotlinx.coroutines.delay

/**
 * Optionally waits first, then hands a new [Sink] to the consumer and stores it on the target.
 */
class ConditionalDelayBlock(
    private val condition: ScopeCredit,
    private val delayMillis: Long,
    private val action: SinkConsumer,
    private val target: SinkTarget,
) {
    suspend operator fun invoke() {
        if (condition.isValid()) {
            // The wait uses DelayConfig.DELAY_MILLIS; delayMillis only configures the new Sink.
            delay(DelayConfig.DELAY_MILLIS)
        }
        val sink = Sink(delayMillis).also { action.accept(it) }
        // Stored only after action has accepted it.
        target.current = sink
    }
}
