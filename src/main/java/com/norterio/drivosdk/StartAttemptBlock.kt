/*
 * Starts collecting the owner's runner through a handler given a new empty Job box, the caller's
 * scope, the owner, retryPolicy and 0.
 */
package com.norterio.drivosdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class StartAttemptBlock(
    private val owner: SessionHost,
    private val retryPolicy: Device,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val box = ValueBox<Job>()
        val runner = owner.runner
        runner.collect(SessionHostHandler(box, scope, owner, retryPolicy, 0))
    }
}
