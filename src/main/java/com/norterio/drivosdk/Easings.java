/*
 * Shared easing curves built once at class load. They are a cubic Bezier with control points (0.4,
 * 0) and (0.2, 1), another with (0.4, 0) and (1, 1), and the library's linear easing.
 */
package com.norterio.drivosdk;

import androidx.compose.animation.core.CubicBezierEasing;
import androidx.compose.animation.core.Easing;
import androidx.compose.animation.core.EasingKt;

public abstract class Easings {

    public static final Easing linearEasing;

    public static final CubicBezierEasing fastOutSlowInEasing;
    public static final CubicBezierEasing fastOutLinearInEasing;

    static {
        fastOutSlowInEasing = new CubicBezierEasing(0.4f, 0.0f, 0.2f, 1.0f);
        // Parameter validation for a cubic Bezier easing (0, 0, 0.2, 1)
        if (Float.isNaN(0.0f) || Float.isNaN(0.0f) || Float.isNaN(0.2f) || Float.isNaN(1.0f)) {
            throw new IllegalArgumentException("Parameters to CubicBezierEasing cannot be NaN. Actual parameters are: 0.0, 0.0, 0.2, 1.0."
                    .toString());
        }
        fastOutLinearInEasing = new CubicBezierEasing(0.4f, 0.0f, 1.0f, 1.0f);
        linearEasing = EasingKt.getLinearEasing();
    }
}
