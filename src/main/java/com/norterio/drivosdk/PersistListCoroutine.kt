/*
 * Hands the list and the target to ItemWriter.write in one suspending call.
 */
package com.norterio.drivosdk

suspend fun persistList(items: List<Any?>, item: ItemTarget) {
    ItemWriter.write(items, item)
}
