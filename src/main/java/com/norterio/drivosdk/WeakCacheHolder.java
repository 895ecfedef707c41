/*
 * Holds one shared WeakHashMap, whose entries are dropped once their keys are no longer strongly
 * referenced elsewhere.
 */
package com.norterio.drivosdk;

import java.util.WeakHashMap;

public final class WeakCacheHolder {

    public static final WeakCacheHolder instance = new WeakCacheHolder();
    public static final WeakHashMap cache = new WeakHashMap();
}
