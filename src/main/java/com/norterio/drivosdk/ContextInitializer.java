/*
 * Single-method callback that receives an Android Context to set itself up.
 */
package com.norterio.drivosdk;

import android.content.Context;

public interface ContextInitializer {
    void initialize(Context context);
}
