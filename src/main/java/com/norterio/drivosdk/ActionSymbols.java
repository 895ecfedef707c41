package com.norterio.drivosdk;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/** androidx.core's symbolic names of accessibility actions, such as ACTION_FOCUS. */
public final class ActionSymbols {
    private static final String PREFIX = "AccessibilityActionCompat: ";

    private ActionSymbols() {
    }

    /** The action's symbolic name, or ACTION_UNKNOWN, as androidx.core's action prints it. */
    public static String getActionSymbolicName(int actionId) {
        return new AccessibilityNodeInfoCompat.AccessibilityActionCompat(actionId, null).toString().substring(PREFIX.length());
    }
}
