/*
 * Collects flowSource into a BufferedCollector, and throws IllegalStateException if that
 * collection ever returns normally.
 */
package com.norterio.drivosdk

private suspend fun runRetryingFlow(device: Device, flowSource: FlowSource): Nothing {
    flowSource.collect(BufferedCollector(ArrayList(), 3, device))
    throw IllegalStateException()
}
