package com.norterio.drivosdk;

public abstract class Easings {

    public static final EasingDefaults animationSpecs;

    public static final EasingCurve lowCurve;
    public static final EasingCurve highCurve;

    static {
        EasingCurve curve = new EasingCurve(0.4f, 0.2f);
        lowCurve = curve;
        // Parameter validation for a cubic Bezier easing (0, 0, 0.2, 1)
        if (Float.isNaN(0.0f) || Float.isNaN(0.0f) || Float.isNaN(0.2f) || Float.isNaN(1.0f)) {
            throw new IllegalArgumentException("Parameters to CubicBezierEasing cannot be NaN. Actual parameters are: 0.0, 0.0, 0.2, 1.0."
                    .toString());
        }
        highCurve = new EasingCurve(0.4f, 1.0f);
        animationSpecs = new EasingDefaults();
    }
}
