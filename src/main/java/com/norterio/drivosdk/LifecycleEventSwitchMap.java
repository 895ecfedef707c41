/*
 * Builds, once at class initialization, a table that gives each listed LifecycleEvent ordinal a
 * case number from 1 to 7.
 */
package com.norterio.drivosdk;

public abstract class LifecycleEventSwitchMap {
    public static final int[] $SwitchMap$com$norterio$drivosdk$LifecycleEvent;

    static {
        // Sized to the runtime enum, so ordinals of constants not listed below keep case 0;
        // ON_STOP, for example, maps to 3.
        int[] ordinals = new int[LifecycleEvent.values().length];
        // Each NoSuchFieldError catch lets the table still build when that constant is absent from
        // the enum at runtime.
        try {
            ordinals[LifecycleEvent.ON_CREATE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[LifecycleEvent.ON_START.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[LifecycleEvent.ON_STOP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[LifecycleEvent.ON_DESTROY.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[LifecycleEvent.ON_PAUSE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[LifecycleEvent.ON_RESUME.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[LifecycleEvent.ON_ANY.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$norterio$drivosdk$LifecycleEvent = ordinals;
    }
}
