package com.norterio.drivosdk

import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * This is waitForUpOrCancellation pinned to PointerEventPass.Main.
 */
private suspend fun runOnMain(scope: TimeoutDensityScope) =
    scope.waitForUpOrCancellation(PointerEventPass.Main)
