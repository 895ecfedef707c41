/*
 * Abstract Drawable subtype that adds no members, so subclasses implement Drawable's abstract
 * methods themselves.
 */
package com.norterio.drivosdk;

import android.graphics.drawable.Drawable;

public abstract class BaseDrawable extends Drawable {
}
