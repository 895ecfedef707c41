/*
 * Animates the source toward key unless it already targets it, then passes the current value to
 * the callback if one is set.
 */
package com.norterio.drivosdk

suspend fun syncValue(key: Any?, source: AnimatedValue, valueFlow: CollectorFactory, callbackFlow: CollectorFactory) {
    val value = source.target.value
    if (key == value) return
    source.animateTo(key, valueFlow.value as AnimationSettings)
    (callbackFlow.value as ((Any?) -> Unit)?)?.invoke(source.currentValue())
}
