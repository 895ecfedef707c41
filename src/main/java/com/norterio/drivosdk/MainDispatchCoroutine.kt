package com.norterio.drivosdk

import androidx.compose.ui.input.pointer.PointerEventPass as DispatchTarget

/**
 * This is awaitResolved pinned to DispatchTarget.Main.
 */
private suspend fun runOnMain(scope: TimeoutDensityScope) =
    scope.awaitResolved(DispatchTarget.Main)
