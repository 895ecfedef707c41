package com.norterio.drivosdk;

/**
 * The small string and hash steps that the compiled data classes share in toString and hashCode.
 */
public final class HashUtils {
    private HashUtils() {
    }

    public static String appendAndBuild(StringBuilder sb, int value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }

    public static String appendSuffix(StringBuilder sb, String value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }

    /** Adds value's hash to the running hash and multiplies by the factor. */
    public static int addIntHash(int value, int hash, int factor) {
        return (hash + Integer.hashCode(value)) * factor;
    }
}
