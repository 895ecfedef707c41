/*
 * Stand-in: animation-core's vector, converter and spring spec under the names and shapes that the
 * compiled animation pieces call (a converter's public convertToVector field, vectors of floats).
 * The spring's motion is computed by the served animation-core's VectorizedSpringSpec, and the
 * easing curves are its cubic Bézier easings.
 */
package com.norterio.drivosdk

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.AnimationVector3D
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.AnimationVector as ServedVector
import androidx.compose.animation.core.VectorizedSpringSpec as ServedSpring

/** An animated value as one to four floats. */
class AnimationVector(vararg val values: Float) {
    internal fun served(): ServedVector = when (values.size) {
        1 -> androidx.compose.animation.core.AnimationVector(values[0])
        2 -> androidx.compose.animation.core.AnimationVector(values[0], values[1])
        3 -> androidx.compose.animation.core.AnimationVector(values[0], values[1], values[2])
        else -> androidx.compose.animation.core.AnimationVector(values[0], values[1], values[2], values[3])
    }
}

private fun ServedVector.plain() = when (this) {
    is AnimationVector1D -> AnimationVector(value)
    is AnimationVector2D -> AnimationVector(v1, v2)
    is AnimationVector3D -> AnimationVector(v1, v2, v3)
    is AnimationVector4D -> AnimationVector(v1, v2, v3, v4)
}

/** Converts a value to an [AnimationVector] and back. */
class TwoWayConverterImpl(@JvmField val convertToVector: (Any?) -> AnimationVector, @JvmField val convertFromVector: (AnimationVector) -> Any?)

interface FiniteAnimationSpec {
    fun vectorize(converter: TwoWayConverterImpl): VectorizedFiniteAnimationSpec
}

/** An animation of vectors that ends: its duration and its value at a play time. */
interface VectorizedFiniteAnimationSpec {
    fun getDurationNanos(initialValue: AnimationVector, targetValue: AnimationVector, initialVelocity: AnimationVector): Long

    fun getValueFromNanos(playTimeNanos: Long, initialValue: AnimationVector, targetValue: AnimationVector, initialVelocity: AnimationVector): AnimationVector
}

/** A spring of [dampingRatio] and [stiffness] that stops within [visibilityThreshold] of its target. */
class VectorizedSpringSpec(dampingRatio: Float, stiffness: Float, visibilityThreshold: AnimationVector?) : VectorizedFiniteAnimationSpec {
    private val spring = ServedSpring(dampingRatio, stiffness, visibilityThreshold?.served())

    override fun getDurationNanos(initialValue: AnimationVector, targetValue: AnimationVector, initialVelocity: AnimationVector) =
        spring.getDurationNanos(initialValue.served(), targetValue.served(), initialVelocity.served())

    override fun getValueFromNanos(playTimeNanos: Long, initialValue: AnimationVector, targetValue: AnimationVector, initialVelocity: AnimationVector) =
        spring.getValueFromNanos(playTimeNanos, initialValue.served(), targetValue.served(), initialVelocity.served()).plain()
}

/** The cubic Bézier easing from (0, 0) through the control points (a, 0) and (c, 1) to (1, 1). */
class EasingCurve(a: Float, c: Float) : Easing by CubicBezierEasing(a, 0f, c, 1f)

/** The linear easing. */
class EasingDefaults : Easing {
    override fun transform(fraction: Float) = fraction
}
