/*
 * Content scale rule that ignores both sizes and returns the packed pair (1.0, 1.0) for any source
 * and destination size.
 */
package com.norterio.drivosdk;

public final class FixedScale implements ContentScaleRule {
    @Override
    public final long computeScaleFactor(long srcSize, long dstSize) {
        return ScaleFactors.pack(1.0f, 1.0f);
    }

    /**
     * Any FixedScale equals any other, which matches the constant hashCode, since every instance
     * carries the same fixed value.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FixedScale)) {
            return false;
        }
        ((FixedScale) obj).getClass();
        return Float.compare(1.0f, 1.0f) == 0;
    }

    public final int hashCode() {
        return Float.floatToIntBits(1.0f);
    }

    public final String toString() {
        return "FixedScale(value=1.0)";
    }
}
