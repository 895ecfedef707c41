/*
 * Tests a wrapper that runs a remote call against a client connection and settles a task with the
 * outcome. A result or most thrown errors end up in the task, but a DeadObjectException goes back
 * to the caller and leaves the task incomplete. The tests also cover how a failed status becomes
 * an exception through the mapper, and how a call registered with a tracker is removed on the main
 * looper after it completes. They finish with a constructor argument check and the parcel round
 * trip, text form and equality of NamedVersion.
 */
package com.norterio.drivosdk

import android.app.PendingIntent
import android.content.Intent
import android.os.DeadObjectException
import android.os.Looper
import android.os.Parcel
import android.os.RemoteException
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayServicesCallTest {
    /**
     * Implements StatusMapper with its default members only. failWithStatus needs a non-null
     * mapper, as the unmapped call in failWithStatusIsResolvableOnlyWithResolution shows.
     */
    private val mapper = object : StatusMapper {}

    /**
     * Defaults to mode 0, no auto-resolve and a remote call that does nothing, so each test sets
     * only the part it checks.
     */
    private fun call(mode: Int = 0, autoResolve: Boolean = false, remote: RemoteCall = RemoteCall { _, _ -> }) =
        ClientCall(mode, TaskCall(null, autoResolve, CallSource(remote)), TaskCompletion(), mapper)

    @Test
    fun runsRemoteCallIntoTask() {
        val call = call(remote = { client, completion -> completion.setResult("answer from $client") })
        call.run(ClientConnection("service"))
        assertEquals("answer from service", call.completer.task.result)
    }

    @Test
    fun remoteErrorsBecomeStatusTaskFailuresOrReachTheCaller() {
        // A RemoteException becomes a plain ApiException with REMOTE_EXCEPTION status, and the
        // exception's message becomes the status message.
        val call = call(remote = { _, _ -> throw RemoteException("binder gone") })
        call.run(ClientConnection(null))
        val failure = call.completer.task.exception as ApiException
        assertFalse(failure is ResolvableApiException)
        assertEquals(CommonStatusCodes.REMOTE_EXCEPTION, failure.statusCode)
        assertEquals("binder gone", failure.status.statusMessage)

        // DeadObjectException is a RemoteException subclass, yet the same instance is rethrown
        // instead of failing the task.
        val dead = DeadObjectException()
        val deadCall = call(remote = { _, _ -> throw dead })
        assertSame(dead, assertThrows(DeadObjectException::class.java) { deadCall.run(ClientConnection(null)) })
        assertFalse(deadCall.completer.task.isComplete)

        // Any other exception is stored in the task unchanged.
        val error = IllegalStateException("bad client")
        val failing = call(remote = { _, _ -> throw error })
        failing.run(ClientConnection(null))
        assertSame(error, failing.completer.task.exception)
    }

    @Test
    fun failWithStatusIsResolvableOnlyWithResolution() {
        // An immutable PendingIntent from the test application serves as the resolution.
        val resolution = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        // A status with a resolution yields a ResolvableApiException holding that same
        // PendingIntent; without one the failure stays a plain ApiException carrying the code.
        val resolvable = call().apply { failWithStatus(Status(CommonStatusCodes.RESOLUTION_REQUIRED, "sign in", resolution)) }
        assertSame(resolution, (resolvable.completer.task.exception as ResolvableApiException).resolution)
        val plain = call().apply { failWithStatus(Status(CommonStatusCodes.INTERNAL_ERROR, "failed")) }
        assertFalse(plain.completer.task.exception is ResolvableApiException)
        assertEquals(CommonStatusCodes.INTERNAL_ERROR, (plain.completer.task.exception as ApiException).statusCode)
        // With a null mapper, failWithStatus throws NullPointerException.
        val unmapped = ClientCall(0, TaskCall(null, false, CallSource(RemoteCall { _, _ -> })), TaskCompletion(), null)
        assertThrows(NullPointerException::class.java) { unmapped.failWithStatus(Status.RESULT_INTERNAL_ERROR) }
    }

    @Test
    fun registeredCallLeavesTrackerWhenTaskCompletes() {
        val tracker = CallTracker()
        val call = call()
        call.register(tracker, true)
        // register stores the flag it was given as the value for the call's completer.
        assertEquals(true, tracker.pendingCalls[call.completer])
        call.completer.setResult("done")
        // The removal runs on the main thread, not on the completing one.
        assertTrue(tracker.pendingCalls.containsKey(call.completer))
        // Running the main looper's queued tasks performs the removal.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(tracker.pendingCalls.isEmpty())

        // An already completed call still leaves no entry once the looper has run.
        val finished = call().apply { completer.setResult("done") }
        finished.register(tracker, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(tracker.pendingCalls[finished.completer])
    }

    @Test
    fun constructorRejectsBestEffortWriteWithAutoResolve() {
        // Mode 2 combined with autoResolve is rejected with IllegalArgumentException; mode 2 alone
        // is accepted.
        assertThrows(IllegalArgumentException::class.java) { call(mode = 2, autoResolve = true) }
        call(mode = 2, autoResolve = false)
    }

    @Test
    fun namedVersionParcelsPrintsAndComparesTheResolvedVersion() {
        val parcel = Parcel.obtain()
        // Written with version code 3 and -1 as the second argument; the value read back equals
        // NamedVersion("maps", 3), so -1 makes the version fall back to the version code.
        NamedVersion(3, -1, "maps").writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val read = NamedVersion.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        assertEquals(NamedVersion("maps", 3), read)
        assertEquals(3, read.versionCode)
        assertEquals(3L, read.version)

        // toString prints the resolved version, 3, not the -1 passed in.
        assertEquals("NamedVersion{name=maps, version=3}", NamedVersion(3, -1, "maps").toString())

        assertEquals(NamedVersion(3, -1, "maps"), NamedVersion("maps", 3))
        assertEquals(NamedVersion(3, -1, "maps").hashCode(), NamedVersion("maps", 3).hashCode())
        // An explicit second argument of 4 takes the place of the version code, so the value no
        // longer equals version 3.
        assertNotEquals(NamedVersion(3, 4, "maps"), NamedVersion("maps", 3))
        // A null name equals another null name and differs from any named value.
        assertEquals(NamedVersion(null, 3), NamedVersion(null, 3))
        assertNotEquals(NamedVersion(null, 3), NamedVersion("maps", 3))
    }
}
