/*
 * Runs a gesture scope block on the given owner as a suspending lambda, and absorbs a cancellation
 * that arrives while the calling scope is still active.
 */
package com.norterio.drivosdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException

class CancelSafeCollector(
    private val flow: DensityOwner,
    private val handler: SessionController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            flow.awaitEventScope(GestureScopeBlock(null, scope, handler))
        } catch (e: CancellationException) {
            // swallowed only while the scope itself is still active
            if (!scope.isActive) {
                throw e
            }
        }
    }
}
