package com.norterio.drivosdk;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.Objects;

public final class WildcardTypeImpl implements WildcardType, Serializable {

    public final Type lowerBound;
    public final Type upperBound;

    public WildcardTypeImpl(Type[] typeArr, Type[] typeArr2) {
        boolean z = true;
        int length = typeArr2.length;
        ArgChecks.check(length <= 1);
        ArgChecks.check(typeArr.length == 1);
        if (length != 1) {
            Objects.requireNonNull(typeArr[0]);
            TypeHelpers.checkNotPrimitive(typeArr[0]);
            this.lowerBound = null;
            this.upperBound = TypeHelpers.canonicalize(typeArr[0]);
            return;
        }
        Objects.requireNonNull(typeArr2[0]);
        TypeHelpers.checkNotPrimitive(typeArr2[0]);
        if (typeArr[0] != Object.class) {
            z = false;
        }
        ArgChecks.check(z);
        this.lowerBound = TypeHelpers.canonicalize(typeArr2[0]);
        this.upperBound = Object.class;
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof WildcardType) && TypeHelpers.typesEqual(this, (WildcardType) obj);
    }

    @Override // java.lang.reflect.WildcardType
    public final Type[] getLowerBounds() {
        Type type = this.lowerBound;
        return type != null ? new Type[]{type} : TypeHelpers.EMPTY_TYPES;
    }

    @Override // java.lang.reflect.WildcardType
    public final Type[] getUpperBounds() {
        return new Type[]{this.upperBound};
    }

    @Override
    public final int hashCode() {
        Type type = this.lowerBound;
        return (type != null ? type.hashCode() + 31 : 1) ^ (this.upperBound.hashCode() + 31);
    }

    @Override
    public final String toString() {
        Type type = this.lowerBound;
        if (type != null) {
            return "? super " + TypeHelpers.typeToString(type);
        }
        Type type2 = this.upperBound;
        if (type2 == Object.class) {
            return "?";
        }
        return "? extends " + TypeHelpers.typeToString(type2);
    }
}
