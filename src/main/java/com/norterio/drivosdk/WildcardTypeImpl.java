/*
 * Immutable WildcardType with exactly one upper bound and at most one lower bound, both stored in
 * canonical form. A lower bound requires the upper bound to be Object, matching Java's "? super
 * T"; without one, the upper bound gives "?" or "? extends T". Equality defers to
 * $Gson$Types.equals against any WildcardType, and hashCode mixes both bounds.
 */
package com.norterio.drivosdk;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.Objects;

public final class WildcardTypeImpl implements WildcardType, Serializable {

    public final Type lowerBound;
    public final Type upperBound;

    public WildcardTypeImpl(Type[] upperBounds, Type[] lowerBounds) {
        boolean z = true;
        int length = lowerBounds.length;
        // Only zero or one lower bound and exactly one upper bound are accepted; any other count
        // fails checkArgument.
        $Gson$Preconditions.checkArgument(length <= 1);
        $Gson$Preconditions.checkArgument(upperBounds.length == 1);
        // With no lower bound, an upper bound of [Number], for example, stores upper Number and
        // lower null.
        if (length != 1) {
            Objects.requireNonNull(upperBounds[0]);
            TypeHelpers.checkNotPrimitive(upperBounds[0]);
            this.lowerBound = null;
            this.upperBound = $Gson$Types.canonicalize(upperBounds[0]);
            return;
        }
        Objects.requireNonNull(lowerBounds[0]);
        TypeHelpers.checkNotPrimitive(lowerBounds[0]);
        // A lower bound is allowed only with Object as the upper bound. For example, "? super
        // Integer" arrives as upper [Object] and lower [Integer].
        if (upperBounds[0] != Object.class) {
            z = false;
        }
        $Gson$Preconditions.checkArgument(z);
        this.lowerBound = $Gson$Types.canonicalize(lowerBounds[0]);
        this.upperBound = Object.class;
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof WildcardType) && $Gson$Types.equals(this, (WildcardType) obj);
    }

    @Override // java.lang.reflect.WildcardType
    public final Type[] getLowerBounds() {
        Type type = this.lowerBound;
        // When there is no lower bound, the shared empty array is returned instead of a new one.
        return type != null ? new Type[]{type} : TypeHelpers.EMPTY_TYPES;
    }

    @Override // java.lang.reflect.WildcardType
    public final Type[] getUpperBounds() {
        return new Type[]{this.upperBound};
    }

    @Override
    public final int hashCode() {
        Type type = this.lowerBound;
        // A missing lower bound contributes 1 instead of its hash plus 31. For example, "?" hashes
        // to 1 ^ (Object.class.hashCode() + 31).
        return (type != null ? type.hashCode() + 31 : 1) ^ (this.upperBound.hashCode() + 31);
    }

    @Override
    public final String toString() {
        Type type = this.lowerBound;
        if (type != null) {
            return "? super " + $Gson$Types.typeToString(type);
        }
        Type type2 = this.upperBound;
        // Object as the upper bound with no lower bound prints as a bare "?".
        if (type2 == Object.class) {
            return "?";
        }
        return "? extends " + $Gson$Types.typeToString(type2);
    }
}
