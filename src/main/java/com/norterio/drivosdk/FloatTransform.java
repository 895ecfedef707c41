/*
 * Single-method interface mapping one float to another, usable as a lambda.
 */
package com.norterio.drivosdk;

public interface FloatTransform {
    float transform(float value);
}
