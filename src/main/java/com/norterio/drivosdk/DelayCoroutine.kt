/*
 * Suspends the caller until the given Delayable's await returns.
 */
package com.norterio.drivosdk

class DelayCoroutine(private val timer: Delayable) {
    suspend fun invokeSuspend() {
        timer.await()
    }
}
