package com.norterio.drivosdk

/**
 * This is awaitResolved pinned to DispatchTarget.Main.
 */
private suspend fun runOnMain(scope: TimeoutDensityScope) =
    awaitResolved(scope, DispatchTarget.Main)
