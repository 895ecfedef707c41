/*
 * Holds one constant: the WorkManager Logger tag built from "StorageNotLowTracker" with the
 * library's prefix, computed once when the class loads.
 */
package com.norterio.drivosdk;

import androidx.work.Logger;

import kotlin.jvm.internal.Intrinsics;

public abstract class StorageNotLowTracker
{
    public static final String TAG;
    
    static {
        final String tag = Logger.tagWithPrefix("StorageNotLowTracker");
        Intrinsics.checkNotNullExpressionValue(tag, "tagWithPrefix(\"StorageNotLowTracker\")");
        TAG = tag;
    }
}
