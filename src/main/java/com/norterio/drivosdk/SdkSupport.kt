package com.norterio.drivosdk

import android.app.Activity
import android.app.Application
import android.app.Fragment
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.TextRange
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkRequest
import kotlinx.coroutines.CancellableContinuation
import kotlinx.serialization.KSerializer
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.serializerOrNull
import java.lang.reflect.GenericArrayType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.time.Duration
import kotlin.coroutines.resume

// WorkManager, lifecycle, text, modifier and serialization pieces under the names that SdkUtils
// calls them by.

typealias SdkLog = AppLog

/** Builds a work request's input data; put takes the value first. */
class InputDataBuilder(capacity: Int) {
    private val values = LinkedHashMap<String, Any?>(capacity)

    fun put(value: Any?, key: String) = apply { values[key] = value }

    fun build(): Data = Data.Builder().putAll(values).build()
}

/**
 * WorkManager constraints: the network type as its 1-based position in NetworkType, the device
 * states required, and the content triggers, where -1 delays and an empty set mean none.
 */
@Suppress("FunctionName")
fun UploadConstraints(
    networkType: Int,
    requiresCharging: Boolean,
    requiresDeviceIdle: Boolean,
    requiresBatteryNotLow: Boolean,
    requiresStorageNotLow: Boolean,
    triggerContentUpdateDelay: Long,
    triggerMaxContentDelay: Long,
    contentUriTriggers: Set<Any>,
): Constraints = Constraints.Builder()
    .setRequiredNetworkType(NetworkType.values()[networkType - 1])
    .setRequiresCharging(requiresCharging)
    .setRequiresDeviceIdle(requiresDeviceIdle)
    .setRequiresBatteryNotLow(requiresBatteryNotLow)
    .setRequiresStorageNotLow(requiresStorageNotLow)
    .apply {
        if (triggerContentUpdateDelay >= 0) setTriggerContentUpdateDelay(Duration.ofMillis(triggerContentUpdateDelay))
        if (triggerMaxContentDelay >= 0) setTriggerContentMaxDelay(Duration.ofMillis(triggerMaxContentDelay))
        contentUriTriggers.forEach { addContentUriTrigger(it as android.net.Uri, true) }
    }
    .build()

/** A work request's specification: its constraints, input and backoff. */
class UploadSpec {
    var constraints = Constraints.NONE
    var input: Data = Data.EMPTY
    internal var backoff: Pair<BackoffPolicy, Duration>? = null
}

/** Builds a work request for [worker] from its [tags] and [spec]. */
abstract class UploadRequestBuilder(protected val worker: Class<out ListenableWorker>) {
    val tags = mutableSetOf<String>()
    val spec = UploadSpec()

    /** The backoff: the policy as its 1-based position in BackoffPolicy, from [delay]. */
    fun setBackoff(policy: Int, delay: Duration): UploadRequestBuilder = apply { spec.backoff = BackoffPolicy.values()[policy - 1] to delay }

    abstract fun build(): WorkRequest
}

class OneTimeUploadRequestBuilder(worker: Class<out ListenableWorker>) : UploadRequestBuilder(worker) {
    override fun build() = OneTimeWorkRequest.Builder(worker).apply {
        tags.forEach { addTag(it) }
        setConstraints(spec.constraints)
        setInputData(spec.input)
        spec.backoff?.let { (policy, delay) -> setBackoffCriteria(policy, delay) }
    }.build()
}

/** Resumes a producer's close wait. */
class ResumeOnClose(kind: Int, private val continuation: CancellableContinuation<Unit>) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) = continuation.resume(Unit)
}

fun LifecycleOwner.stateTracker(): Lifecycle? = lifecycle

/** Moves the registry by [event]'s lifecycle event, found through the event's switch map. */
fun LifecycleRegistry.handleEvent(event: LifecycleEvent) = handleLifecycleEvent(
    when (LifecycleEventSwitchMap.`$SwitchMap$com$norterio$drivosdk$LifecycleEvent`[event.ordinal]) {
        1 -> Lifecycle.Event.ON_CREATE
        2 -> Lifecycle.Event.ON_START
        3 -> Lifecycle.Event.ON_STOP
        4 -> Lifecycle.Event.ON_DESTROY
        5 -> Lifecycle.Event.ON_PAUSE
        6 -> Lifecycle.Event.ON_RESUME
        else -> Lifecycle.Event.ON_ANY
    }
)

/** Dispatches an activity's lifecycle events to its registry once each has run, on API 29 and up. */
class ReportingCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) = dispatchActivityEvent(activity, LifecycleEvent.ON_CREATE)
    override fun onActivityPostStarted(activity: Activity) = dispatchActivityEvent(activity, LifecycleEvent.ON_START)
    override fun onActivityPostResumed(activity: Activity) = dispatchActivityEvent(activity, LifecycleEvent.ON_RESUME)
    override fun onActivityPrePaused(activity: Activity) = dispatchActivityEvent(activity, LifecycleEvent.ON_PAUSE)
    override fun onActivityPreStopped(activity: Activity) = dispatchActivityEvent(activity, LifecycleEvent.ON_STOP)
    override fun onActivityPreDestroyed(activity: Activity) = dispatchActivityEvent(activity, LifecycleEvent.ON_DESTROY)
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

/** The headless fragment that dispatches its activity's lifecycle events below API 29, where ReportingCallbacks can't. */
@Suppress("DEPRECATION")
class ReportingFragment(kind: Int) : Fragment() {
    private fun dispatch(event: LifecycleEvent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) dispatchActivityEvent(activity, event)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dispatch(LifecycleEvent.ON_CREATE)
    }

    override fun onStart() = super.onStart().also { dispatch(LifecycleEvent.ON_START) }
    override fun onResume() = super.onResume().also { dispatch(LifecycleEvent.ON_RESUME) }
    override fun onPause() = super.onPause().also { dispatch(LifecycleEvent.ON_PAUSE) }
    override fun onStop() = super.onStop().also { dispatch(LifecycleEvent.ON_STOP) }
    override fun onDestroy() = super.onDestroy().also { dispatch(LifecycleEvent.ON_DESTROY) }
}

object TextBoundsMeasurer {
    fun getTextBounds(paint: Paint, text: CharSequence, start: Int, end: Int, bounds: Rect) = paint.getTextBounds(text, start, end, bounds)
}

/** A text field's value: its text and its selection. */
class EditingValue(value: TextFieldValue) {
    val styledText = value.annotatedString
    val selection = value.selection
}

object SelectionBounds {
    fun startOf(selection: TextRange) = selection.min

    fun endOf(selection: TextRange) = selection.max
}

object ChainDefaults {
    val base: Modifier = Modifier
}

/** A composed modifier's factory: the chain with the overscroll effect of its composition. */
@OptIn(ExperimentalFoundationApi::class)
class ChainFactory(arity: Int, kind: Int) : (Modifier, Composer, Int) -> Modifier {
    override fun invoke(chain: Modifier, composer: Composer, changed: Int) = chain.then(rememberOverscrollEffect(UiComposer(composer)).effectModifier)
}

object AndroidLocals {
    val context = LocalContext
}

@OptIn(ExperimentalFoundationApi::class)
object OverscrollLocals {
    val configuration = LocalOverscrollConfiguration
}

object ComposerSlots {
    val EMPTY = Composer.Empty
}

/** Finds kotlinx.serialization serializers by Java type. */
object SerializerLookup {
    @Suppress("UNCHECKED_CAST")
    fun serializerOrNull(module: SerializersModule, type: Type, failOnMissing: Boolean) = module.serializerOrNull(type) as KSerializer<Any?>?

    /** The class that [type] erases to. */
    fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> rawClass(type.rawType)
        is GenericArrayType -> java.lang.reflect.Array.newInstance(rawClass(type.genericComponentType), 0).javaClass
        is WildcardType -> rawClass(type.upperBounds[0])
        else -> throw IllegalArgumentException("Type $type has no raw class")
    }
}
