/*
 * A parcelable name and version pair in which a version of -1 means the int versionCode is used
 * instead. getVersion resolves that effective version, and equals, hashCode, toString and
 * writeToParcel all use it. As a result, objects built by the two constructors can compare equal.
 */
package com.norterio.drivosdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import java.util.Arrays;

public final class NamedVersion extends AbstractSafeParcelable {
    public static final Parcelable.Creator<NamedVersion> CREATOR = new ParcelCreator(21);
    public final String name;
    public final int versionCode;
    public final long version;

    public NamedVersion(int versionCode, long version, String name) {
        this.name = name;
        this.versionCode = versionCode;
        this.version = version;
    }

    public final long getVersion() {
        long j = this.version;
        // For example, NamedVersion(7, -1L, "a") yields 7, while NamedVersion("a", 12L) yields 12
        // and ignores its versionCode of -1.
        return j == -1 ? this.versionCode : j;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (!(obj instanceof NamedVersion)) {
            return false;
        }
        NamedVersion namedVersion = (NamedVersion) obj;
        String str = this.name;
        // Names match when both are null or when they are equal. For example, (5, -1L, "x") equals
        // ("x", 5L) because both resolve to version 5.
        return ((str != null && str.equals(namedVersion.name)) || (str == null && namedVersion.name == null))
                && getVersion() == namedVersion.getVersion();
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Hashing the effective version keeps hashCode consistent with equals.
        return Arrays.hashCode(new Object[]{this.name, Long.valueOf(getVersion())});
    }

    @Override // java.lang.Object
    public final String toString() {
        ToStringHelper helper = new ToStringHelper(this);
        helper.add(this.name, "name");
        helper.add(Long.valueOf(getVersion()), "version");
        return helper.toString();
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = Preconditions.beginObject(parcel, 20293);
        Preconditions.writeString(parcel, 1, this.name);
        Preconditions.writeFieldHeader(parcel, 2, 4);
        parcel.writeInt(this.versionCode);
        // Field 3 holds the resolved version rather than the raw field, while field 2 still writes
        // versionCode as stored.
        long version = getVersion();
        Preconditions.writeFieldHeader(parcel, 3, 8);
        parcel.writeLong(version);
        Preconditions.endObject(parcel, start);
    }

    public NamedVersion(String name, long version) {
        this.name = name;
        this.version = version;
        this.versionCode = -1;
    }
}
