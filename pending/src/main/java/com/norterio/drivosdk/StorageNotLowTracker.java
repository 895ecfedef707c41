package com.norterio.drivosdk;

public abstract class StorageNotLowTracker
{
    public static final String TAG;
    
    static {
        // Built once at class load and shared by every subclass.
        final String tag = AuthLog.tagWithPrefix("StorageNotLowTracker");
        Intrinsics.checkNotNullExpressionValue(tag, "tagWithPrefix(\"StorageNotLowTracker\")");
        TAG = tag;
    }
}
