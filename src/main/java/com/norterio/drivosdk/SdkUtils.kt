@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class, kotlinx.coroutines.InternalCoroutinesApi::class)

package com.norterio.drivosdk

import androidx.compose.foundation.OverscrollConfiguration
import androidx.compose.foundation.OverscrollEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.work.OneTimeWorkRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.modules.SerializersModule
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.text.Spanned
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import com.norterio.drivosdk.data.model.remote.config.DataUpload
import com.norterio.drivosdk.data.work.data.BeaconDataUploadWorker
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.math.max
import kotlin.math.min
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Type
import java.time.Duration

/**
 * Creates the one-time work request that uploads a beacon file.
 *
 * The request carries the file path under the "beacon_file" input key, is tagged with
 * "beacon", requires network type 3 for [DataUpload.WIFI_ONLY] and network type 2 otherwise,
 * and uses backoff policy 2 with a 30 second delay.
 *
 * @param beaconFilePath Absolute path to the beacon file to upload
 * @param dataUpload Network preference for uploads
 * @return Configured request ready to be enqueued
 * @see BeaconDataUploadWorker
 */
internal fun buildBeaconUploadRequest(
    beaconFilePath: String,
    dataUpload: DataUpload,
): OneTimeWorkRequest {
    // Cellular counts as allowed for every preference except WIFI_ONLY, which matches the network
    // type code chosen below.
    SdkLog.log(
        "BeaconDataUploadWorker",
        "setupRequest",
        "Setting up request. Using cellular: " + (dataUpload != DataUpload.WIFI_ONLY),
    )
    val inputPair = "beacon_file" to beaconFilePath
    val inputBuilder = InputDataBuilder(25)
    inputBuilder.put(inputPair.second, inputPair.first)
    val inputData = inputBuilder.build()

    // Network type code: 3 when uploads are limited to Wi-Fi, 2 otherwise
    val networkType = if (dataUpload == DataUpload.WIFI_ONLY) 3 else 2
    val constraints =
        UploadConstraints(
            networkType,
            false,
            false,
            false,
            false,
            -1L,
            -1L,
            LinkedHashSet<Any>().toSet(),
        )

    val builder: UploadRequestBuilder = OneTimeUploadRequestBuilder(BeaconDataUploadWorker::class.java)
    builder.tags.add("beacon")
    builder.spec.constraints = constraints
    // The cast assumes setBackoff returns a OneTimeUploadRequestBuilder; any other builder type
    // fails here with ClassCastException.
    val backoffBuilder = builder.setBackoff(2, Duration.ofSeconds(30L)) as OneTimeUploadRequestBuilder
    backoffBuilder.spec.input = inputData
    return backoffBuilder.build()
}

/**
 * Inserts a key-value pair into an array at the specified position.
 *
 * Creates a new array two elements longer, copies the elements before [index],
 * places [k] and [v] at [index] and [index] + 1 and copies the remaining elements after them.
 *
 * @param keys Original array
 * @param index Position where the pair should be inserted
 * @param k Key to insert
 * @param v Value to insert
 * @return New array containing all original elements plus the inserted pair
 */
internal fun insertPair(
    keys: Array<Any?>,
    index: Int,
    k: Any?,
    v: Any?,
): Array<Any?> {
    val ret = arrayOfNulls<Any>(keys.size + 2)
    // Requires 0 <= index <= keys.size, otherwise copyInto throws IndexOutOfBoundsException.
    // Example: [a, b, c, d] with index 2 gives [a, b, k, v, c, d].
    keys.copyInto(ret, endIndex = index)
    // The tail moves two slots right to leave room for the pair.
    keys.copyInto(ret, index + 2, index, keys.size)
    ret[index] = k
    ret[index + 1] = v
    return ret
}

/**
 * Removes a key-value pair from an array at the specified position.
 *
 * Creates a new array with size reduced by 2 (one key, one value),
 * copies the elements before [index] and then the elements after the pair.
 *
 * @param index Position of the key-value pair to remove
 * @param expectedArray Original array from which to remove the pair
 * @return New array with the specified pair removed
 */
internal fun removePair(
    index: Int,
    expectedArray: Array<Any?>,
): Array<Any?> {
    // An array shorter than 2 makes the size negative and throws NegativeArraySizeException, and
    // index must be at most size - 2. Example: [a, b, c, d] with index 0 gives [c, d].
    val newArray = arrayOfNulls<Any>(expectedArray.size - 2)
    expectedArray.copyInto(newArray, endIndex = index)
    // Elements after the pair move two slots left to close the gap.
    expectedArray.copyInto(newArray, index, index + 2, expectedArray.size)
    return newArray
}

/**
 * Removes an element from an array at the specified position.
 *
 * Creates a new array with size reduced by 1,
 * copies the elements before [index] and then the elements after it.
 *
 * @param index Position of the element to remove
 * @param expectedArray Original array from which to remove the element
 * @return New array with the specified element removed
 */
internal fun removeElement(
    index: Int,
    expectedArray: Array<Any?>,
): Array<Any?> {
    // An empty array throws NegativeArraySizeException, and index must lie within the array.
    // Example: [a, b, c] with index 1 gives [a, c].
    val newArray = arrayOfNulls<Any>(expectedArray.size - 1)
    expectedArray.copyInto(newArray, endIndex = index)
    expectedArray.copyInto(newArray, index, index + 1, expectedArray.size)
    return newArray
}

/**
 * Suspends until the producer's channel is closed, then runs [block].
 *
 * Fails with [IllegalStateException] when the current coroutine's job is not this producer.
 * [block] also runs when the suspension ends with an exception, including cancellation.
 *
 * @param block Cleanup callback to execute when the producer closes.
 */
internal suspend fun ProducerScope<*>.awaitClose(block: () -> Unit) {
    // Only the producer's own coroutine may wait here. The job in the current context must be this
    // very object, not merely an equal one.
    check(kotlin.coroutines.coroutineContext[Job] === this) { "awaitClose() can only be invoked from the producer context" }
    try {
        suspendCoroutineUninterceptedOrReturn<Unit> { uninterceptedContinuation ->
            val continuation = CancellableResumer<Unit>(1, uninterceptedContinuation.intercepted())
            // Makes the wait cancellable, so cancelling the producer ends the suspension with an
            // exception that still reaches the finally block.
            continuation.initCancellability()
            invokeOnClose(ResumeOnClose(4, continuation))
            // Returns at once if the continuation was already resumed, otherwise suspends until
            // the close handler resumes it.
            continuation.getResult()
        }
    } finally {
        // In finally so the cleanup runs on a normal close and on cancellation alike.
        block()
    }
}

/**
 * Dispatches [event] to the state registry of [activity].
 *
 * Nothing happens unless the activity is a [LifecycleOwner] whose tracker is a [LifecycleRegistry].
 *
 * @param activity The [Activity] to receive the event
 * @param event The [LifecycleEvent] to be dispatched
 */
internal fun dispatchActivityEvent(activity: Activity, event: LifecycleEvent) {
    if (activity is LifecycleOwner) {
        activity.stateTracker()?.let { backer ->
            if (backer is LifecycleRegistry) {
                backer.handleEvent(event)
            }
        }
    }
}

/**
 * Compares two integers for equality.
 *
 * @return `true` if the integers are equal, `false` otherwise
 */
internal fun areIntsEqual(
    receiver: Int,
    that: Int,
) = receiver == that

/**
 * Compares two integer values for equality.
 *
 * @return `true` if the values are equal, `false` otherwise
 */
internal fun areIntValuesEqual(
    receiver: Int,
    that: Int,
) = receiver == that

/**
 * Measures the bounding rectangle of text, taking into account MetricAffectingSpans.
 *
 * When the range contains metric affecting spans, the text is split at span transitions,
 * each segment is measured with a paint updated by its spans, and the segment widths are
 * added up while top and bottom take the extremes of all segments. Otherwise the whole
 * range is measured with [paint] directly.
 *
 * @param paint TextPaint to use for measurement
 * @param text CharSequence containing the text to measure
 * @param start Start index of the text range to measure
 * @param end End index of the text range to measure
 * @return Rect containing the measured text bounds with spans applied
 */
internal fun measureSpannedTextBounds(
    paint: TextPaint,
    text: CharSequence,
    start: Int,
    end: Int,
): Rect {
    if (text !is Spanned) {
        val bounds = Rect()
        TextBoundsMeasurer.getTextBounds(paint, text, start, end, bounds)
        return bounds
    }

    // Searching from start - 1 lets a span that begins exactly at start show up as a transition at
    // start.
    val spanAfterStart =
        text.nextSpanTransition(
            /* start = */ start - 1,
            /* limit = */ end,
            /* kind = */ MetricAffectingSpan::class.java,
        )

    if (spanAfterStart == end) {
        val bounds = Rect()
        TextBoundsMeasurer.getTextBounds(paint, text, start, end, bounds)
        return bounds
    }

    // Left stays 0 and right grows by each segment width. Top and bottom start at 0, so the result
    // always includes the baseline. Example: segments 40 and 25 wide give right 65.
    val ret = Rect()
    val tmpRect = Rect()
    val tmpPaint = TextPaint()
    var currentStart: Int
    var currentEnd = start
    // Each pass ends at a transition beyond its start and no later than end, so the loop advances
    // and stops at end.
    while (currentEnd < end) {
        currentStart = currentEnd
        currentEnd =
            text.nextSpanTransition(
                currentStart,
                end,
                MetricAffectingSpan::class.java,
            )
        // Reset from paint for each segment so span changes do not carry over into the next one.
        tmpPaint.set(paint)
        text
            .getSpans(
                currentStart,
                currentEnd,
                MetricAffectingSpan::class.java,
            ).forEach {
                // Zero-length spans cover no characters and leave the paint unchanged.
                if (text.getSpanStart(it) != text.getSpanEnd(it)) {
                    it.updateMeasureState(tmpPaint)
                }
            }

        TextBoundsMeasurer.getTextBounds(tmpPaint, text, currentStart, currentEnd, tmpRect)
        ret.right += tmpRect.width()

        ret.top = min(ret.top, tmpRect.top)
        ret.bottom = max(ret.bottom, tmpRect.bottom)
    }

    return ret
}

/**
 * Extracts the text that is currently selected.
 *
 * Returns the portion of text between the selection start and end indices.
 * If nothing is selected, the returned text is empty.
 *
 * @return StyledText containing the selected text
 */
internal fun selectedText(state: EditingValue) =
    state.styledText.subSequence(SelectionBounds.startOf(state.selection), SelectionBounds.endOf(state.selection))

/**
 * Retrieves text immediately after the selection end.
 *
 * The returned text starts at the selection end and is at most [length] characters long,
 * bounded by the end of the text.
 *
 * @param length The maximum number of characters to retrieve after the cursor
 * @return StyledText containing the text after the cursor
 */
internal fun EditingValue.textAfterCursor(length: Int) =
    styledText.subSequence(
        SelectionBounds.endOf(selection),
        minOf(SelectionBounds.endOf(selection) + length, styledText.text.length),
    )

/**
 * Retrieves text immediately before the selection start.
 *
 * The returned text ends at the selection start and is at most [length] characters long,
 * bounded by the start of the text.
 *
 * @param length The maximum number of characters to retrieve before the cursor
 * @return StyledText containing the text before the cursor
 */
internal fun EditingValue.textBeforeCursor(length: Int) =
    styledText.subSequence(
        max(0, SelectionBounds.startOf(selection) - length),
        SelectionBounds.startOf(selection),
    )

/**
 * Chains [chain] with the composed factory of variant 16.
 */
internal fun composedWithFactory16(chain: Modifier): Modifier =
    ElementChains.composedWith(chain, ChainFactory(3, 16))

/**
 * Extracts a 5-bit value from an integer at a specified bit offset.
 *
 * Shifts the input value right by [shift] bits and keeps the lowest 5 bits.
 *
 * @param value The integer to extract bits from
 * @param shift The number of bits to right-shift before extracting the value
 * @return An integer value in the range [0, 31] extracted from the specified position
 */
internal fun extractBits(
    value: Int,
    shift: Int,
) = (value shr shift) and 0x1F

/**
 * Registers the reporting activity callbacks and adds the headless report fragment
 * (tag "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") if the activity
 * does not have it yet.
 *
 * @param activity The activity to add the fragment to
 *
 * @see ReportingFragment
 * @see ReportingCallbacks
 */
internal fun ensureLifecycleFragment(activity: Activity) {
    // Registered on every call, even when the fragment already exists, so each call adds one more
    // callbacks instance.
    activity.registerActivityLifecycleCallbacks(ReportingCallbacks())

    val fragmentManager = activity.fragmentManager
    val existingFragment =
        fragmentManager.findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag")

    // Add the report fragment if it doesn't exist
    if (existingFragment == null) {
        fragmentManager
            .beginTransaction()
            .add(
                ReportingFragment(0),
                "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag",
            ).commit()
        // commit only schedules the add. Running it now makes the fragment findable by tag at
        // once, so a repeat call does not add a second one.
        fragmentManager.executePendingTransactions()
    }
}

/**
 * Provides an [OverscrollEffect] for the current composition.
 *
 * When an [OverscrollConfiguration] is provided, an [EdgeEffectOverscroll] bound to the current
 * context and that configuration is remembered until either of them changes; otherwise the no-op
 * [NoOpOverscroll] is returned.
 *
 * @return An effect bound to the provided configuration, or [NoOpOverscroll] as a fallback.
 */
internal fun rememberOverscrollEffect(composer: UiComposer): OverscrollEffect {
    // Every startGroup needs a matching endGroup before returning, and the three groups here close
    // in reverse order. The integer keys identify the groups between recompositions.
    composer.startGroup(1809802212)
    @Suppress("UNUSED_VARIABLE")
    val defaultChain = ChainDefaults.base
    composer.startGroup(-1476348564)
    val ctx = composer.consume(AndroidLocals.context) as Context
    val localOwner = composer.consume(OverscrollLocals.configuration) as OverscrollConfiguration?

    val handle: OverscrollEffect
    if (localOwner != null) {
        // Remembered group keyed on the context and the owner
        composer.startGroup(511388516)
        // Uses or rather than || so both changed calls always run, each storing its argument for
        // the next comparison.
        val changed = composer.changed(ctx) or composer.changed(localOwner)
        var remembered = composer.rememberedValue()
        // A new handle is built when the context or owner changed or nothing is stored yet.
        // Otherwise the stored one is reused.
        if (changed || remembered === ComposerSlots.EMPTY) {
            remembered = EdgeEffectOverscroll(ctx, localOwner)
            composer.updateRememberedValue(remembered)
        }
        composer.endGroup(false)
        handle = remembered as OverscrollEffect
    } else {
        handle = NoOpOverscroll
    }
    composer.endGroup(false)
    composer.endGroup(false)
    return handle
}

/**
 * Reads the entire contents of the provided [InputStream] as a [String].
 *
 * The stream is decoded with the platform default charset and read in chunks of
 * 1024 characters through a [BufferedReader]. The stream is not closed.
 *
 * @param stream The [InputStream] to be read.
 * @return The full text content of the stream.
 * @throws IOException if [stream] is null or reading fails.
 */
@Throws(IOException::class)
internal fun readStreamAsString(stream: InputStream?): String {
    // A null stream throws IOException before anything is read.
    val reader = BufferedReader(stream?.let { InputStreamReader(it) } ?: throw IOException("Input stream must not be null"))
    val buffer = CharArray(1024)
    val builder = StringBuilder()

    while (true) {
        val len = reader.read(buffer)
        // -1 marks the end of the stream. A read may return fewer than 1024 chars, so only len
        // chars are appended.
        if (len == -1) break
        builder.append(buffer, 0, len)
    }

    return builder.toString()
}

/**
 * Finds the serializer associated with the given [type] in [module].
 *
 * @param type a [Type] which serializer is searching.
 *
 * @return the found [KSerializer].
 * @throws SerializationException if serializer cannot be found.
 */
internal fun getSerializerByType(
    module: SerializersModule,
    type: Type,
): KSerializer<Any?> {
    val serializer = SerializerLookup.serializerOrNull(module, type, true)
    if (serializer == null) {
        val rawClass = SerializerLookup.rawClass(type)
        throw SerializationException(
            "Serializer for class '" +
                (rawClass.kotlin.simpleName ?: "<local class name not available>") +
                "' is not found.\nPlease ensure that class is marked as '@Serializable' and that the serialization compiler plugin is applied.\n",
        )
    }
    return serializer
}

/**
 * Chains [chain] with the composed factory of variant 17.
 */
internal fun composedWithFactory17(chain: Modifier): Modifier =
    ElementChains.composedWith(chain, ChainFactory(3, 17))
