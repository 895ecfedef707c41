/*
 * Rebuilds a NamedVersion from a safe parcel and prints objects through the Play services string
 * helper. createFromParcel reads the object header to find where the object ends, then reads field
 * headers up to that point. It fills fields 1 to 3 by id and skips any other. ToStringHelper
 * forwards each value and name pair in the order the helper expects.
 */
package com.norterio.drivosdk

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.internal.Objects
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader

/** Reads safe parcels; kind 21, the one built here, reads a [NamedVersion]. */
class ParcelCreator<T>(@Suppress("UNUSED_PARAMETER") kind: Int) : Parcelable.Creator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun createFromParcel(parcel: Parcel): T {
        val end = SafeParcelReader.validateObjectHeader(parcel)
        var name: String? = null
        var versionCode = 0
        // Fields missing from the parcel keep these defaults: no name, version code 0 and version
        // -1.
        var version = -1L
        while (parcel.dataPosition() < end) {
            val header = SafeParcelReader.readHeader(parcel)
            when (SafeParcelReader.getFieldId(header)) {
                1 -> name = SafeParcelReader.createString(parcel, header)
                2 -> versionCode = SafeParcelReader.readInt(parcel, header)
                3 -> version = SafeParcelReader.readLong(parcel, header)
                else -> SafeParcelReader.skipUnknownField(parcel, header)
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end)
        return NamedVersion(versionCode, version, name) as T
    }

    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<T?> = arrayOfNulls<NamedVersion>(size) as Array<T?>
}

/** Prints an object's named values, with the served [Objects.toStringHelper]. */
class ToStringHelper(instance: Any) {
    private val helper = Objects.toStringHelper(instance)

    fun add(value: Any?, name: String) {
        helper.add(name, value)
    }

    override fun toString(): String = helper.toString()
}
