/*
 * Holds one public, mutable value slot that starts out null.
 */
package com.norterio.drivosdk;

import android.view.accessibility.AccessibilityNodeInfo;

public final class CollectionItemHolder {
    public Object value;

    public CollectionItemHolder(AccessibilityNodeInfo.CollectionItemInfo collectionItemInfo) {
    }
}
