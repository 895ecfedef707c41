/*
 * Converts an int blend-mode code to a BlendMode through BlendModeMapper and sets it on the given
 * Paint.
 */
package com.norterio.drivosdk;

import android.graphics.Paint;

public final class PaintBlendHelper {
    public static final PaintBlendHelper INSTANCE = new PaintBlendHelper();

    public final void setBlendMode(Paint paint, int mode) {
        paint.setBlendMode(BlendModeMapper.toBlendMode(mode));
    }
}
