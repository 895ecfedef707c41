/*
 * Collects the flow into a ForwardingCollector built around the target holder.
 */
package com.norterio.drivosdk

suspend fun checkContracts(flow: DataFlow, target: MutableStateHolder) {
    flow.collect(ForwardingCollector(target, 1))
}
