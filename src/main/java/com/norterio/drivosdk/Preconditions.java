package com.norterio.drivosdk;

import android.os.Parcel;

import androidx.compose.runtime.RecomposeScopeImplKt;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The changed flags of a restart block, as the runtime's
 * {@link RecomposeScopeImplKt#updateChangedFlags} gives them; and safe parcel writing, on the
 * served {@link SafeParcelWriter}.
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static int changedFlags(int flags) {
        return RecomposeScopeImplKt.updateChangedFlags(flags);
    }

    /**
     * Starts a safe parcel object; returns where it starts, for {@link #endObject}. The served
     * writer writes the object header 20293 itself, the header the callers pass.
     */
    public static int beginObject(Parcel parcel, int header) {
        return SafeParcelWriter.beginObjectHeader(parcel);
    }

    public static void writeString(Parcel parcel, int id, String value) {
        SafeParcelWriter.writeString(parcel, id, value, false);
    }

    /** The header of a field of {@code size} bytes (under 0xFFFF): the size in the high half, the id in the low. */
    public static void writeFieldHeader(Parcel parcel, int id, int size) {
        parcel.writeInt((size << 16) | id);
    }

    public static void endObject(Parcel parcel, int start) {
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
