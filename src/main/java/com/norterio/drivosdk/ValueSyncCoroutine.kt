package com.norterio.drivosdk

suspend fun syncValue(key: Any?, source: AnimatedValue, valueFlow: CollectorFactory, callbackFlow: CollectorFactory) {
    val value = source.target.value
    // When the target already equals key, there is no animation and the callback is never invoked.
    if (key == value) return
    val value1 = valueFlow.value as AnimationSettings
    source.animateTo(key, value1)
    val value2 = callbackFlow.value as ((Any?) -> Unit)?
    value2?.invoke(source.currentValue())
}
