/*
 * isIntegral reports whether a double holds a whole number by counting the significant mantissa
 * bits and checking that none lie below the binary point.
 */
package com.norterio.drivosdk;

public abstract class DoubleUtils {
    public static final int ZERO;

    static {
        ZERO = 0;
        Math.log(2.0d);
    }

    public static boolean isIntegral(double d) {
        if (Math.getExponent(d) > Double.MAX_EXPONENT) {
            return false;
        }
        if (d != 0.0d) {
            if (!(Math.getExponent(d) <= Double.MAX_EXPONENT)) {
                throw new IllegalArgumentException("not a normal value");
            }
            int exponent = Math.getExponent(d);
            long doubleToRawLongBits = Double.doubleToRawLongBits(d) & 4503599627370495L;
            // For 6.0 = 1.1b×2^2, the mantissa with its implicit bit has 51 trailing zeros, so
            // 52−51 = 1 ≤ 2 and the value is integral. For 2.5 = 1.01b×2^1, 52−50 = 2 > 1, so it
            // is not.
            if (52 - Long.numberOfTrailingZeros(exponent == -1023 ? doubleToRawLongBits << 1 : 4503599627370496L | doubleToRawLongBits) > Math.getExponent(d)) {
                return false;
            }
        }
        return true;
    }
}
