/*
 * Exercises the SDK's small view, text, accessibility, lifecycle and utility helpers directly
 * under Robolectric. Each test calls a group of helpers and pins their exact results, without
 * driving a whole screen. Most tests build their own inputs. Only the overscroll test goes through
 * TestHost.configure and show, which set up the SDK and compose content in a real activity.
 * ReportedActivity supplies a lifecycle owner whose registry nothing but the report fragment
 * moves, so the lifecycle assertions observe only that fragment's work.
 */
package com.norterio.drivosdk

import android.app.Application
import android.graphics.BlendMode
import android.graphics.Paint
import android.graphics.Rect
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import androidx.activity.ComponentActivity
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.Lifecycle
import androidx.work.BackoffPolicy
import androidx.work.NetworkType
import com.norterio.drivosdk.data.model.local.trip.DrivoTrip
import com.norterio.drivosdk.data.model.remote.config.DataUpload
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import kotlinx.serialization.SerializationException
import kotlinx.serialization.modules.EmptySerializersModule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.IOException
import java.time.Duration

/** An activity with a lifecycle registry that only the report fragment's callbacks move. */
class ReportedActivity : android.app.Activity(), androidx.lifecycle.LifecycleOwner {
    /**
     * Nothing in this class moves the registry itself, so every state the test reads comes from
     * the report fragment's callbacks.
     */
    override val lifecycle = androidx.lifecycle.LifecycleRegistry(this)

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        ensureLifecycleFragment(this)
        // This second call runs with the fragment already in place. The test still finds a
        // ReportingFragment under the report tag, so a repeated call must leave setup working.
        ensureLifecycleFragment(this)
    }
}

@RunWith(RobolectricTestRunner::class)
class ViewHelpersTest {
    /**
     * Native graphics mode makes TextPaint measure with real font metrics, and the check that
     * neither half's rectangle is empty depends on that.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun textAroundTheSelectionAndHandlesAndSpannedBounds() {
        // The selection 6..11 covers "brave". Text before the cursor counts back from the
        // selection start, so 3 characters back from index 6 gives "lo ". Text after the cursor
        // runs from the selection end and stops at the text's end when 100 is more than is left.
        val value = EditingValue(TextFieldValue("hello brave world", TextRange(6, 11)))
        assertEquals("brave", selectedText(value).text)
        assertEquals("lo ", value.textBeforeCursor(3).text)
        assertEquals(" world", value.textAfterCursor(100).text)

        // Equality and hashCode go by value. toString unpacks the packed position into Offset(1.0,
        // 2.0), prints anchor 1 as Left and prints anchor 4 as null.
        val info = SelectionHandleInfo(Handle.Cursor, SizePacking.pack(1f, 2f), 1, true)
        assertEquals(info, SelectionHandleInfo(Handle.Cursor, SizePacking.pack(1f, 2f), 1, true))
        assertEquals(info.hashCode(), SelectionHandleInfo(Handle.Cursor, SizePacking.pack(1f, 2f), 1, true).hashCode())
        assertNotEquals(info, SelectionHandleInfo(Handle.SelectionEnd, SizePacking.pack(1f, 2f), 1, true))
        assertEquals("SelectionHandleInfo(handle=Cursor, position=Offset(1.0, 2.0), anchor=Left, visible=true)", info.toString())
        assertTrue(SelectionHandleInfo(Handle.Cursor, 0L, 4, false).toString().contains("anchor=null"))

        val paint = TextPaint().apply { textSize = 20f }
        val plain = measureSpannedTextBounds(paint, "abcd", 0, 4)
        // Doubling "cd" at text size 20 measures it as if at 40, the size the second half uses
        // below.
        val spanned = SpannableString("abcd").apply { setSpan(RelativeSizeSpan(2f), 2, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        val bounds = measureSpannedTextBounds(paint, spanned, 0, 4)
        val halves = listOf(Rect(), Rect()).also { (first, second) ->
            paint.getTextBounds("ab", 0, 2, first)
            TextPaint(paint).apply { textSize = 40f }.getTextBounds("cd", 0, 2, second)
        }
        assertTrue(halves.none { it.isEmpty })
        // The spanned bounds are the runs laid side by side. Left is 0, right is the sum of the
        // run widths, top is the highest run top, and bottom is the largest run bottom clamped to
        // at least 0.
        assertEquals(Rect(0, halves.minOf { it.top }, halves.sumOf { it.width() }, maxOf(0, halves.maxOf { it.bottom })), bounds)
        assertTrue(bounds.width() > plain.width() && bounds.top < plain.top)
        // Without spans, the helper gives exactly what getTextBounds gives for the whole string.
        assertEquals(plain, Rect().also { paint.getTextBounds("abcd", 0, 4, it) })
    }

    @Test
    fun accessibilityActionsAndTheHelperReachThePlatform() {
        // The compat constant carries the platform's id and wraps the very same platform action
        // object.
        assertEquals(android.R.id.accessibilityActionScrollUp, AccessibilityActionCompat.ACTION_SCROLL_UP.actionId)
        assertSame(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP, AccessibilityActionCompat.ACTION_SCROLL_UP.action)
        // Equality goes by action id only, so a different label still compares equal. toString
        // names a standard action and falls back to the label for a custom id.
        assertEquals(AccessibilityActionCompat.ACTION_SCROLL_FORWARD, AccessibilityActionCompat(4096, "other label"))
        assertEquals("AccessibilityActionCompat: ACTION_SCROLL_FORWARD", AccessibilityActionCompat.ACTION_SCROLL_FORWARD.toString())
        assertEquals("AccessibilityActionCompat: Custom", AccessibilityActionCompat(0x7f000001, "Custom").toString())

        val node = AccessibilityNodeInfo()
        // Each helper setter is checked by reading the value back from the same node.
        AccessibilityHelper.setBoundsInWindow(node, Rect(1, 2, 3, 4))
        assertEquals(Rect(1, 2, 3, 4), Rect().also { AccessibilityHelper.getBoundsInWindow(node, it) })
        AccessibilityHelper.setMinDurationMillis(node, 250)
        assertEquals(250, AccessibilityHelper.getMinDurationMillis(node))
        AccessibilityHelper.setContainerTitle(node, "Trips")
        assertEquals("Trips", AccessibilityHelper.getContainerTitle(node))
    }

    @Test
    fun insetsScaleAndDurationScaleValues() {
        // 29791 is 31 cubed. A hash that multiplies by 31 between left, top, right and bottom
        // gives that value when only left is 1, so the assertion pins that field order.
        assertEquals(InsetsValues(1, 2, 3, 4), InsetsValues(1, 2, 3, 4))
        assertEquals(29791, InsetsValues(1, 0, 0, 0).hashCode())
        assertEquals("InsetsValues(left=1, top=2, right=3, bottom=4)", InsetsValues(1, 2, 3, 4).toString())

        // FixedScale gives a scale of 1 by 1 for these unrelated source and destination sizes, and
        // separate instances compare and hash equal.
        assertEquals(SizePacking.pack(1f, 1f), FixedScale().computeScaleFactor(SizePacking.pack(5f, 5f), SizePacking.pack(50f, 9f)))
        assertEquals(FixedScale(), FixedScale())
        assertEquals(FixedScale().hashCode(), FixedScale().hashCode())

        // The identity wrapper is a one-element context keyed by DurationScaleElement.KEY, with
        // scale factor 1. It finds itself under that key, finds nothing under a fresh key, and
        // finds nothing once its own key is removed.
        val scale = IdentityWrapper.INSTANCE
        assertEquals(1f, scale.scaleFactor)
        assertSame(scale, scale.get(DurationScaleElement.KEY))
        assertNull(scale.get(ContextKey()))
        assertNull(scale.minusKey(DurationScaleElement.KEY).get(DurationScaleElement.KEY))
        // A minimal second element built on ContextOps. Adding it with plus must give a combined
        // context that finds each element by its own key and folds over exactly two.
        val other = object : ContextElement {
            override val key = ContextKey()
            override fun get(key: ContextKey) = ContextOps.get(this, key)
            override fun fold(initial: Any?, operation: (Any?, ContextElement) -> Any?) = operation.invoke(initial, this)
            override fun plus(context: ExecutionContext) = ContextOps.plus(this, context)
            override fun minusKey(key: ContextKey) = ContextOps.minusKey(this, key)
        }
        val both = scale.plus(other)
        assertSame(scale, both.get(DurationScaleElement.KEY))
        assertSame(other, both.get(other.key))
        assertEquals(2, both.fold(0) { count, _ -> count as Int + 1 })
    }

    @Test
    fun viewAndLifecycleHelpersReportTheirEvents() {
        // Replacing the content view detaches the first view, so the detach callback runs once.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val view = View(activity).also(activity::setContentView)
        var detached = 0
        view.addOnAttachStateChangeListener(DetachListener(view) { detached++ })
        activity.setContentView(View(activity))
        assertEquals(1, detached)

        // After a cancel, the next end leaves the state at 1. Later ends read the animator's
        // fraction: 1 gives state 2, and 0 gives state 0.
        val scrollbar = ScrollbarController(view).apply { animationState = 1; setState(1) }
        val end = AnimationEndListener(scrollbar)
        end.onAnimationCancel(scrollbar.showHideAnimator)
        end.onAnimationEnd(scrollbar.showHideAnimator)
        assertEquals(1, scrollbar.animationState)
        scrollbar.showHideAnimator.setCurrentFraction(1f)
        end.onAnimationEnd(scrollbar.showHideAnimator)
        assertEquals(2, scrollbar.animationState)
        scrollbar.showHideAnimator.setCurrentFraction(0f)
        end.onAnimationEnd(scrollbar.showHideAnimator)
        assertEquals(0, scrollbar.animationState)
        assertEquals(0, scrollbar.visibility)

        // onBackStarted followed by onBackPressed reaches the callback once. After the
        // registration is cancelled, a second press no longer reaches it, the in-progress callback
        // is cleared, and the callback's cancellables and enabled-change hook are emptied. The
        // enabled-change hook runs exactly once across the whole sequence.
        val dispatcher = BackDispatcher()
        var backs = 0
        val callback = object : BackCallback(true) {
            override fun handleOnBackPressed() {
                backs++
            }
        }
        var enabledChanges = 0
        val registration = dispatcher.addCallback(callback) { enabledChanges++ }
        dispatcher.onBackStarted()
        dispatcher.onBackPressed()
        registration.cancel()
        dispatcher.onBackPressed()
        assertEquals(1, backs)
        assertNull(dispatcher.inProgressCallback)
        assertTrue(callback.cancellables.isEmpty())
        assertEquals(1, enabledChanges)
        assertNull(callback.enabledChangedCallback)

        // Pins the case number that each LifecycleEvent ordinal maps to, so a change in the enum's
        // order shows up here.
        val cases = LifecycleEventSwitchMap.`$SwitchMap$com$norterio$drivosdk$LifecycleEvent`
        assertArrayEquals(intArrayOf(1, 2, 6, 5, 3, 4, 7), LifecycleEvent.values().map { cases[it.ordinal] }.toIntArray())

        var resumes = 0
        val app = RuntimeEnvironment.getApplication() as Application
        // Registered on the application, the listener hears every activity. setup() runs one
        // activity through resume, so one call is counted.
        app.registerActivityLifecycleCallbacks(ActivityLifecycleListener { resumes++ })
        Robolectric.buildActivity(ComponentActivity::class.java).setup()
        assertEquals(1, resumes)

        // The report fragment's callbacks move a plain activity's registry along with the activity.
        val reported = Robolectric.buildActivity(ReportedActivity::class.java).setup()
        @Suppress("DEPRECATION")
        assertTrue(reported.get().fragmentManager.findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") is ReportingFragment)
        assertEquals(Lifecycle.State.RESUMED, reported.get().lifecycle.currentState)
        // pause moves the registry through the fragment. ON_STOP is then dispatched straight to
        // the activity, and the registry drops to CREATED.
        reported.pause()
        assertEquals(Lifecycle.State.STARTED, reported.get().lifecycle.currentState)
        dispatchActivityEvent(reported.get(), LifecycleEvent.ON_STOP)
        assertEquals(Lifecycle.State.CREATED, reported.get().lifecycle.currentState)

        val paint = Paint()
        // The helper turns its integer mode code into a platform BlendMode on the paint, and the
        // assertion pins which one that code gives.
        PaintBlendHelper.INSTANCE.setBlendMode(paint, 14)
        assertEquals(BlendMode.SCREEN, paint.blendMode)
    }

    /**
     * TestHost.configure comes first: it resets the snapshot loop flag and configures the SDK
     * before show composes anything. settle runs frames so that both remember calls have happened
     * before the list is read. With the default configuration the effect is an
     * EdgeEffectOverscroll; with the configuration provided as null it is the shared
     * NoOpOverscroll object.
     */
    @Test
    @OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
    fun overscrollHandleFollowsTheProvidedConfiguration() {
        TestHost.configure()
        val handles = mutableListOf<Any>()
        show {
            handles += rememberOverscrollEffect(UiComposer(currentComposer))
            CompositionLocalProvider(LocalOverscrollConfiguration provides null) { handles += rememberOverscrollEffect(UiComposer(currentComposer)) }
        }.settle()
        assertTrue(handles[0] is EdgeEffectOverscroll)
        assertSame(NoOpOverscroll, handles[1])
    }

    @Test
    fun sdkUtilsArraysBitsStreamsUploadsAndSerializers() {
        // Every call works on the same four-element array and still sees a, b, c, d, so none of
        // these helpers changes its input. insertPair puts the pair at index 2, removePair drops
        // the two slots from index 0, and removeElement drops index 1.
        val array = arrayOf<Any?>("a", "b", "c", "d")
        assertArrayEquals(arrayOf<Any?>("a", "b", "k", "v", "c", "d"), insertPair(array, 2, "k", "v"))
        assertArrayEquals(arrayOf<Any?>("c", "d"), removePair(0, array))
        assertArrayEquals(arrayOf<Any?>("a", "c", "d"), removeElement(1, array))
        // Both cases give the value shifted right by the count. 0b1111100000 shifted by 5 leaves
        // 0b11111, which is 31, and a shift of 0 leaves 5 as it is.
        assertEquals(31, extractBits(0b1111100000, 5))
        assertEquals(5, extractBits(0b101, 0))

        // 3000 characters checks that a long stream comes back whole. A null stream throws
        // IOException rather than giving an empty string.
        val long = "x".repeat(3000)
        assertEquals(long, readStreamAsString(long.byteInputStream()))
        assertThrows(IOException::class.java) { readStreamAsString(null) }

        // Wi-Fi-only uploads need an unmetered network. The request also carries the beacon tag,
        // the file path under beacon_file, and linear backoff starting at 30 seconds. The first
        // DataUpload value other than WIFI_ONLY needs only a connected network.
        val wifi = buildBeaconUploadRequest("/data/beacon.bin", DataUpload.WIFI_ONLY)
        assertTrue("beacon" in wifi.tags)
        assertEquals("/data/beacon.bin", wifi.workSpec.input.getString("beacon_file"))
        assertEquals(NetworkType.UNMETERED, wifi.workSpec.constraints.requiredNetworkType)
        assertEquals(BackoffPolicy.LINEAR, wifi.workSpec.backoffPolicy)
        assertEquals(Duration.ofSeconds(30).toMillis(), wifi.workSpec.backoffDelayDuration)
        val any = SdkUtils.buildBeaconUploadRequest("/data/beacon.bin", DataUpload.values().first { it != DataUpload.WIFI_ONLY })
        assertEquals(NetworkType.CONNECTED, any.workSpec.constraints.requiredNetworkType)

        // The lookup finds DrivoTrip's generated serializer with an empty module. For a class with
        // no serializer it throws, with a message that names the simple class name.
        assertEquals(DrivoTrip.`$serializer`.INSTANCE.descriptor, getSerializerByType(EmptySerializersModule(), DrivoTrip::class.java).descriptor)
        val missing = assertThrows(SerializationException::class.java) { getSerializerByType(EmptySerializersModule(), Rect::class.java) }
        assertTrue(missing.message!!.startsWith("Serializer for class 'Rect' is not found."))

        // yield lets the producer reach awaitClose before the check, so closed is still false.
        // Cancelling the channel then runs the close block.
        var closed = false
        runBlocking {
            val channel = produce<Int> { awaitClose { closed = true } }
            yield()
            assertFalse(closed)
            channel.cancel()
        }
        assertTrue(closed)
        var misuse: Throwable? = null
        // awaitClose called from a child coroutine inside produce, rather than from the producer
        // itself, throws at once. withTimeout bounds the wait in case it suspended instead.
        runBlocking { produce<Int> { launch { misuse = runCatching { withTimeout(1000) { awaitClose {} } }.exceptionOrNull() } } }
        assertEquals("awaitClose() can only be invoked from the producer context", misuse?.message)
    }
}
