/*
 * Compose spring animation spec that holds a damping ratio, a stiffness and an optional visibility
 * threshold. vectorize converts the threshold into an AnimationVector with the supplied converter
 * and builds a VectorizedSpringSpec from the three values. Equality and hashing use the same three
 * fields, so equal specs vectorize alike.
 */
package com.norterio.drivosdk;

import androidx.compose.animation.core.AnimationVector;
import androidx.compose.animation.core.FiniteAnimationSpec;
import androidx.compose.animation.core.Spring;
import androidx.compose.animation.core.TwoWayConverter;
import androidx.compose.animation.core.VectorizedFiniteAnimationSpec;
import androidx.compose.animation.core.VectorizedSpringSpec;

import kotlin.jvm.internal.Intrinsics;

public final class SpringAnimationSpec implements FiniteAnimationSpec
{
    public final float dampingRatio;
    public final float stiffness;
    public final Object visibilityThreshold;
    
    public SpringAnimationSpec(final float dampingRatio, final float stiffness, final Object visibilityThreshold) {
        this.dampingRatio = dampingRatio;
        this.stiffness = stiffness;
        this.visibilityThreshold = visibilityThreshold;
    }
    
    /**
     * Defaults to no-bounce damping and medium stiffness, keeping only the caller's threshold.
     */
    public SpringAnimationSpec(final Object visibilityThreshold) {
        this(Spring.DampingRatioNoBouncy, Spring.StiffnessMedium, visibilityThreshold);
    }
    
    @Override
    public final VectorizedFiniteAnimationSpec vectorize(final TwoWayConverter converter) {
        final Object n = this.visibilityThreshold;
        AnimationVector thresholdVector;
        // A null threshold skips the converter, so the converter is never invoked with null.
        if (n == null) {
            thresholdVector = null;
        }
        else {
            thresholdVector = (AnimationVector)converter.getConvertToVector().invoke(n);
        }
        return new VectorizedSpringSpec(this.dampingRatio, this.stiffness, thresholdVector);
    }
    
    @Override
    public final boolean equals(final Object o) {
        // Instances of any other class are never equal, even when they describe the same spring.
        if (o instanceof SpringAnimationSpec) {
            final SpringAnimationSpec other = (SpringAnimationSpec)o;
            if (other.dampingRatio == this.dampingRatio && other.stiffness == this.stiffness && Intrinsics.areEqual(other.visibilityThreshold, this.visibilityThreshold)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public final int hashCode() {
        // The threshold hash h, 0 for null, seeds the chain: dampingRatio is mixed with h*31, then
        // the Float.hashCode of stiffness is added.
        final Object n = this.visibilityThreshold;
        int hashCode;
        if (n != null) {
            hashCode = n.hashCode();
        }
        else {
            hashCode = 0;
        }
        return Float.hashCode(this.stiffness) + HashUtils.floatHash(this.dampingRatio, hashCode * 31, 31);
    }
}
