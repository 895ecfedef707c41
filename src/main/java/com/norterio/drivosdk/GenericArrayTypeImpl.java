/*
 * Array type whose component is canonicalized through Gson's type helpers when constructed, so
 * equal component types give equal, identically hashed array types.
 */
package com.norterio.drivosdk;

import com.google.gson.internal.$Gson$Types;

import java.io.Serializable;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.Objects;

/**
 * A GenericArrayType whose equality with other GenericArrayType implementations is decided by
 * $Gson$Types.
 */
public final class GenericArrayTypeImpl implements GenericArrayType, Serializable {
    public final Type componentType;

    public GenericArrayTypeImpl(Type type) {
        // A null component type fails here with NullPointerException instead of being stored.
        Objects.requireNonNull(type);
        this.componentType = $Gson$Types.canonicalize(type);
    }

    public final boolean equals(Object obj) {
        if (obj instanceof GenericArrayType) {
            return $Gson$Types.equals(this, (GenericArrayType) obj);
        }
        return false;
    }

    @Override
    public final Type getGenericComponentType() {
        return this.componentType;
    }

    public final int hashCode() {
        return this.componentType.hashCode();
    }

    /**
     * Prints the component's type string followed by [], so a String component gives
     * java.lang.String[].
     */
    public final String toString() {
        return $Gson$Types.typeToString(this.componentType) + "[]";
    }
}
