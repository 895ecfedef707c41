package com.norterio.drivosdk

import kotlinx.coroutines.CoroutineScope

class StartAttemptBlock(
    private val owner: SessionHost,
    private val retryPolicy: Device,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val box = ValueBox()
        val runner = owner.runner
        // Each invocation starts with a fresh ValueBox and an attempt count of zero.
        runner.execute(SessionHostHandler(box, scope, owner, retryPolicy, 0))
    }
}
