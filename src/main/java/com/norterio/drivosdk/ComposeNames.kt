package com.norterio.drivosdk

import androidx.activity.OnBackPressedDispatcher
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.add
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.ScopeUpdateScope
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlin.math.max

// The Compose runtime, ui and foundation under the names that the compiled screens call them by.

/** Runs [content] with this composer, as a compiled screen runs a composable that it calls. */
@Suppress("UNCHECKED_CAST")
fun Composer.compose(content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit)(this, 0)
}

/** A restart group's scope: the block set in [updater] recomposes the group. */
class RestartScope(scope: ScopeUpdateScope) {
    @JvmField
    var updater: ((Composer, Int) -> Unit)? = null

    init {
        scope.updateScope { composer, changed -> updater?.invoke(composer, changed) }
    }
}

/** A composition local; [read] gives its value as the screens cast it, which [wrap] makes. */
class LocalKey @JvmOverloads constructor(@JvmField val key: Any, private val wrap: (Any?) -> Any? = { it }) {
    @OptIn(InternalComposeApi::class)
    fun read(composer: Composer): Any? = wrap(composer.consume(key as CompositionLocal<*>))
}

/** The block that sets a layout node's modifier. */
class SkippableContent(private val block: (Any?, Composer, Int) -> Unit) {
    fun invoke(updater: UpdaterScope, changed: Int) = block(SkippableUpdater<Any?>(updater.composer.composer), updater.composer.composer, changed)
}

/** The composer whose layout node a [SkippableContent] updates. */
class UpdaterScope(val composer: UiComposer)

/** A modifier as the compiled screens type it. */
interface LayoutModifier : Modifier

data class UiModifier(private val modifier: Modifier) : LayoutModifier, Modifier by modifier {
    override fun then(other: Modifier) = UiModifier(modifier.then(other))
}

data class InsetValues(val values: PaddingValues) : PaddingValues by values

/** Makes a modifier consume [insets] for the modifiers inside it. */
class InsetsLambda(kind: Int, private val insets: PaddingValues) : (Modifier) -> Modifier {
    @OptIn(ExperimentalLayoutApi::class)
    override fun invoke(modifier: Modifier) = modifier.consumeWindowInsets(insets)
}

/** A float in the snapshot state. */
class FloatHolder(initial: Float = 0f) : MutableFloatState by mutableFloatStateOf(initial)

/** The app's corner size. */
class ShapeSet(val corner: Dp) {
    companion object {
        @JvmField
        val defaultShape = ShapeSet(16.dp)
    }
}

object ShapeFactory {
    /** A shape with the app's corners at the top, for a sheet. */
    @JvmStatic
    fun topRounded(changed: Int, composer: UiComposer) =
        RoundedCornerShape(topStart = ShapeSet.defaultShape.corner, topEnd = ShapeSet.defaultShape.corner)
}

class Weight(val fontWeight: FontWeight) {
    companion object {
        @JvmField
        val strong = Weight(FontWeight.Bold)

        @JvmField
        val regular = Weight(FontWeight.Normal)
    }
}

/** A span style; bit n of [defaults] leaves parameter n at its default. Only the color and the weight are used. */
class TextSpan(
    color: Long, fontSize: Long, weight: Weight?, fontStyle: Any?, fontSynthesis: Any?, fontFamily: Any?, fontFeatureSettings: Any?,
    letterSpacing: Long, baselineShift: Any?, textGeometricTransform: Any?, localeList: Any?, background: Long, textDecoration: Any?,
    shadow: Any?, defaults: Int,
) {
    val style = SpanStyle(
        color = if (defaults and 1 == 0) Color(color.toULong()) else Color.Unspecified,
        fontWeight = if (defaults and 4 == 0) weight?.fontWeight else null,
    )
}

/** A span style from [start] to [end]; bit 2 of [defaults] leaves the end open until the style is popped. */
class StyleRange(val span: TextSpan, val start: Int, end: Int, defaults: Int) {
    var end = if (defaults and 4 != 0) Int.MIN_VALUE else end
}

class RichText(val text: AnnotatedString)

/** Builds a [RichText]: [text], with the span styles pushed on [styleStack] until popped. */
class RichTextBuilder {
    @JvmField
    val text = StringBuilder()

    @JvmField
    val styleStack = ArrayList<StyleRange>()

    @JvmField
    val spanStyles = ArrayList<StyleRange>()

    /** Ends the styles pushed from [index] on at the text's current end. */
    fun pop(index: Int) {
        require(index < styleStack.size) { "$index should be less than ${styleStack.size}" }
        while (styleStack.size > index) styleStack.removeAt(styleStack.size - 1).end = text.length
    }

    fun build() = RichText(AnnotatedString(text.toString(), spanStyles.map {
        AnnotatedString.Range(it.span.style, it.start, if (it.end == Int.MIN_VALUE) text.length else it.end)
    }))
}

/** A coroutine scope as the compiled screens keep it. */
interface ScopeBase : CoroutineScope

class TaskScope(scope: CoroutineScope) : ScopeBase, CoroutineScope by scope

/** Remembers [scope] in the composition and cancels it when it leaves. */
class ScopeHolder(@JvmField val scope: ScopeBase) : RememberObserver {
    override fun onRemembered() {}

    override fun onForgotten() = scope.cancel()

    override fun onAbandoned() = scope.cancel()
}

object ComposerSentinels {
    /** What [UiComposer.nextSlot] gives when nothing is remembered yet. */
    @JvmField
    val empty = object : EmptyMarker {}
}

object UiExtras {
    @JvmStatic
    fun withInsets(modifier: Modifier, insets: InsetsLambda) = UiModifier(insets(modifier))

    @JvmStatic
    fun flagSection(cellularUpload: Boolean, composer: UiComposer, changed: Int) =
        composer.composer.compose { BasicText(if (cellularUpload) "Uploads over mobile data: on" else "Uploads over mobile data: off") }
}

object DisplayLocals {
    @JvmField
    val density = LocalKey(LocalDensity)
}

class DispatcherOwner(private val owner: OnBackPressedDispatcherOwner) {
    fun dispatcher() = Dispatcher(owner.onBackPressedDispatcher)
}

/** The back-press dispatcher as the app's navigation: back goes through it. */
class Dispatcher(private val dispatcher: OnBackPressedDispatcher) : NavigationController() {
    override fun back() = dispatcher.onBackPressed()
}

object BackHandling {
    /** Runs [onBack] on a back press while this is composed; bit 0 of [defaults] leaves [enabled] true. */
    @JvmStatic
    fun handle(enabled: Boolean, onBack: () -> Unit, composer: UiComposer, changed: Int, defaults: Int) =
        composer.composer.compose { BackHandler(enabled || defaults and 1 != 0, onBack) }
}

object SensorWriter {
    @JvmStatic
    fun newFloatState(value: Float) = FloatHolder(value)
}

enum class DragAxis(val orientation: Orientation) {
    Vertical(Orientation.Vertical),
    Horizontal(Orientation.Horizontal),
}

/** Starts a drag without doing anything. */
class DragStartLambda(kind: Int, continuation: Any?, arity: Int) : suspend (CoroutineScope, Offset) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, offset: Offset) {}
}

/** Whether a drag starts at once. */
class CanDragLambda(private val immediately: Boolean) : () -> Boolean {
    override fun invoke() = immediately
}

/** Ends a drag with [onStop] given the velocity along [axis]. */
class DragStopLambda(
    private val onStop: suspend (CoroutineScope, Float) -> Unit,
    private val axis: DragAxis,
    continuation: Any?,
) : suspend (CoroutineScope, Velocity) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, velocity: Velocity) =
        onStop(scope, if (axis == DragAxis.Vertical) velocity.y else velocity.x)
}

/** Settles a dragged sheet: dragged further down than [DISMISS_DISTANCE] it is dismissed, else it moves back up. */
class SheetDragHandler(
    private val density: Density,
    private val sheet: FeedbackSheet,
    private val offset: FloatHolder,
    continuation: Any?,
) : suspend (CoroutineScope, Float) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, velocity: Float) {
        if (offset.floatValue > with(density) { DISMISS_DISTANCE.toPx() }) sheet.dismiss()
        else animate(offset.floatValue, 0f) { value, _ -> offset.floatValue = value }
    }

    companion object {
        val DISMISS_DISTANCE = 120.dp
    }
}

object SurfaceComposables {
    /** A surface of [color], white where bit 2 of [defaults] is set, in [shape], with a shadow of [shadowElevation] dp. */
    @JvmStatic
    fun surface(
        modifier: Modifier, shape: Shape, color: Long, contentColor: Long, tonalElevation: Float, shadowElevation: Float,
        content: (Composer, Int) -> Any?, composer: UiComposer, changed: Int, defaults: Int,
    ) = composer.composer.compose {
        val background = if (defaults and 4 != 0) Color.White else Color(color.toULong())
        Box(modifier.shadow(shadowElevation.dp, shape).background(background, shape).clip(shape)) { content(currentComposer, 0) }
    }
}

object TextComposables {
    /** [text] in [style], in [color] where one is given; the other parameters are the defaults. */
    @JvmStatic
    fun text(
        text: RichText, modifier: Modifier, color: Long, fontSize: Long, fontStyle: Any?, fontWeight: Any?, fontFamily: Any?,
        letterSpacing: Long, textDecoration: Any?, textAlign: Any?, lineHeight: Long, overflow: Int, softWrap: Boolean,
        maxLines: Int, minLines: Int, inlineContent: Any?, onTextLayout: Any?, style: TextStyle, composer: UiComposer, changed: Int, changed1: Int,
    ) = composer.composer.compose {
        BasicText(
            text.text,
            modifier,
            if (color != 0L) style.copy(color = Color(color.toULong())) else style,
            maxLines = if (maxLines > 0) maxLines else Int.MAX_VALUE,
            minLines = max(1, minLines),
        )
    }
}

/** Window insets as the compiled insets pieces type them. */
interface InsetsValue : WindowInsets

class EmptyInsets : InsetsValue, WindowInsets by WindowInsets(0, 0, 0, 0)

/** [padding] as insets, in whole pixels. */
class PaddingInsets(private val padding: InsetValues) : InsetsValue {
    override fun getLeft(density: Density, layoutDirection: LayoutDirection) = with(density) { padding.calculateLeftPadding(layoutDirection).roundToPx() }

    override fun getTop(density: Density) = with(density) { padding.calculateTopPadding().roundToPx() }

    override fun getRight(density: Density, layoutDirection: LayoutDirection) = with(density) { padding.calculateRightPadding(layoutDirection).roundToPx() }

    override fun getBottom(density: Density) = with(density) { padding.calculateBottomPadding().roundToPx() }
}

class CombinedInsets(first: WindowInsets, second: WindowInsets) : InsetsValue, WindowInsets by first.add(second)

/** Reads the value that an outer modifier provides for a key. */
fun interface LocalReader {
    fun read(key: LocalKey): Any?
}

interface LocalConsumer {
    fun onLocalsUpdated(reader: LocalReader)
}

interface LocalProvider {
    val key: LocalKey
    val value: Any?
}

abstract class MarkerBase

/** A state as a state callback receives it. */
interface StateSnapshot

/** A state holder whose value a collector or an emitter reads and sets. */
typealias CollectorFactory = MutableState<Any?>

typealias AnimationSettings = AnimationSpec<Float>

/** A float animated towards its [target] by the served Animatable. */
class AnimatedValue(initial: Float) {
    private val animatable = Animatable(initial)

    val target: State<Float> = derivedStateOf { animatable.targetValue }

    suspend fun animateTo(key: Any?, settings: AnimationSettings) {
        animatable.animateTo(key as Float, settings)
    }

    fun currentValue(): Any? = animatable.value
}
