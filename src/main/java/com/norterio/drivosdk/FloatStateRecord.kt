package com.norterio.drivosdk

/** Snapshot record holding a [Float] value. */
class FloatStateRecord(@JvmField var value: Float) : StateSnapshotRecord() {

    override fun assign(ek: StateSnapshotRecord) {
        // Throws ClassCastException if passed a record of another type.
        this.value = (ek as FloatStateRecord).value
    }

    override fun create(): StateSnapshotRecord = FloatStateRecord(value)
}
