/*
 * Singleton wrapper that declares which extra-data keys an accessibility node can supply, by
 * handing the list straight to setAvailableExtraData.
 */
package com.norterio.drivosdk;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

public final class AccessibilityExtras {

    public static final AccessibilityExtras instance = new AccessibilityExtras();

    public final void setExtraDataKeys(AccessibilityNodeInfo accessibilityNodeInfo, List<String> list) {
        accessibilityNodeInfo.setAvailableExtraData(list);
    }
}
