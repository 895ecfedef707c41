/*
 * Stores one Float for Compose snapshots, copying it between records on assign and create.
 */
package com.norterio.drivosdk

import androidx.compose.runtime.snapshots.StateRecord

/** Snapshot record holding a [Float] value. */
class FloatStateRecord(@JvmField var value: Float) : StateRecord() {

    override fun assign(value: StateRecord) {
        // Throws ClassCastException if handed any other record type.
        this.value = (value as FloatStateRecord).value
    }

    override fun create(): StateRecord = FloatStateRecord(value)
}
