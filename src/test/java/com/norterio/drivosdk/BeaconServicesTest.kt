/*
 * Drives beacon and support features against TestHost's server under Robolectric: GVW beacon
 * requests and how their failures map to exceptions and log entries, connecting and activating a
 * beacon, uploading a support bundle, starting a recording from onboarding, and remote file calls.
 * setUp configures the host, builds the TestApp object graph and stores a signed-in auth response,
 * so every test begins with a session. Error and progress texts travel through unlimited channels
 * that drain reads without suspending. Tests arm TestHost.server.failNext just before a call so
 * that only the next request fails.
 */
package com.norterio.drivosdk

import android.app.Application
import ch.mobiliar.cleverDrive.R
import com.norterio.drivosdk.bluetooth.DrivoPeripheral
import com.norterio.drivosdk.stub.StandInBeacon
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BeaconServicesTest {
    private lateinit var app: Application
    private lateinit var objects: TestApp
    private lateinit var sessionManager: SessionManager
    /**
     * Unlimited capacity means the code under test never suspends when sending; tests read the
     * texts back with drain.
     */
    private val errors = Channel<Text?>(Channel.UNLIMITED)
    private val progress = Channel<Text?>(Channel.UNLIMITED)

    @Before
    fun setUp() {
        app = TestHost.configure()
        objects = TestApp(app)
        sessionManager = objects.sessionManager()
        // Every test starts signed in; a beacon id is stored only in the tests that need one.
        sessionManager.storeAuthResponse(objects.signIn())
    }

    /**
     * Collects every element currently buffered by calling tryReceive until it fails, never
     * suspending; an empty or closed channel gives an empty list.
     */
    private fun <T> Channel<T>.drain(): List<T> = buildList {
        while (true) {
            val received = tryReceive()
            if (!received.isSuccess) break
            add(received.getOrThrow())
        }
    }

    @Test
    fun beaconRequestsReachTheServerAndFailuresAreMapped() {
        val service = BeaconConnector(sessionManager, errors, progress).gvwService()
        // Activating marks the beacon active on the server and deactivating clears it again;
        // checkContract in between only has to succeed.
        runBlocking { service.activateBeacon("Drivo 0001", "secret-1") }
        assertTrue(TestHost.server.activated("Drivo 0001"))
        runBlocking { service.checkContract("Drivo 0001") }
        runBlocking { service.deactivateBeacon("Drivo 0001") }
        assertFalse(TestHost.server.activated("Drivo 0001"))

        // Arms the server to fail the next request with this status and body, then returns the
        // GvwException that checkContract throws.
        fun failure(status: Int, body: String?): Exception {
            TestHost.server.failNext(status, body)
            return assertThrows(GvwException::class.java) { runBlocking { service.checkContract("Drivo 0001") } }
        }
        // 401 maps to SessionExpired, 503 to ServerError, a 400 whose JSON has a message to Api
        // carrying that text, and a 400 with an empty object or a non-JSON body to
        // UnexpectedResponse.
        assertEquals(GvwException.SessionExpired, failure(401, null))
        assertEquals(GvwException.ServerError, failure(503, null))
        assertEquals("Beacon blocked", (failure(400, """{"message":"Beacon blocked"}""") as GvwException.Api).error)
        assertEquals(GvwException.UnexpectedResponse, failure(400, "{}"))
        assertEquals(GvwException.UnexpectedResponse, failure(400, "not json"))
        val offline = GvwBeaconService(GvwManager("http://127.0.0.1:9/", sessionManager), objects.logManager, app)
        assertThrows(GvwException.NoConnection::class.java) { runBlocking { offline.checkContract("Drivo 0001") } }
        // One level-1 GVW entry per call above, in order: three successes, then one subtitle for
        // each failure kind, the offline call last.
        assertEquals(
            listOf(
                "Success", "Success", "Success", "Failure - User session expired", "Failure - Server error",
                "Failure. Error response: Beacon blocked", "Failure - Empty error message",
                "Failure - Unable to deserialize error response", "Failure - No connection",
            ),
            objects.logManager.entries.value.filter { it.message.startsWith("GVW") && it.level == 1 }.map { it.subtitle },
        )
    }

    @Test
    fun connectBeaconSetsUpAndActivatesTheBeacon() {
        val connector = BeaconConnector(sessionManager, errors, progress)
        val beacon = StandInBeacon(app).apply { advertise() }
        val peripheral = DrivoPeripheral(beacon.name, beacon.device)
        // Without a stored beacon id, connectBeacon returns false and emits neither progress nor
        // error texts.
        assertFalse(TestHost.inBackground { connector.connectBeacon(peripheral) })
        assertTrue(progress.drain().isEmpty() && errors.drain().isEmpty())

        // Once an id is stored the connect succeeds, the progress channel gets the connect text
        // followed by null, and the server records the beacon as activated.
        sessionManager.setBeaconId("secret-1")
        assertTrue(TestHost.inBackground { connector.connectBeacon(peripheral) })
        assertEquals(listOf(Text.Resource(R.string.progress_beacon_connect), null), progress.drain())
        assertTrue(TestHost.server.activated(beacon.name))

        // A beacon with another name, address and firmware fails to connect, and so does a call
        // hit by a 503; together they leave the connect error and then the no-connection error.
        val unknown = StandInBeacon(app, "Drivo 0002", "D7:A0:00:00:00:02", firmware = "9.9_0001").apply { advertise() }
        assertFalse(TestHost.inBackground { connector.connectBeacon(DrivoPeripheral(unknown.name, unknown.device)) })
        TestHost.server.failNext(503)
        assertFalse(TestHost.inBackground { connector.connectBeacon(peripheral) })
        assertEquals(listOf(Text.Resource(R.string.error_beacon_connect), Text.Resource(R.string.error_no_connection)), errors.drain())

        // A refused token renewal in the service's interceptor fails the call, not OkHttp's thread.
        val uncaught = mutableListOf<Throwable>()
        // The default handler is swapped to catch anything escaping on OkHttp's threads, and
        // restored right after the call.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        // An auth response that has already expired and carries a refresh token that is refused
        // forces a renewal inside the interceptor.
        sessionManager.storeAuthResponse(objects.signIn().copy(refreshToken = "refused", expiresIn = 0))
        sessionManager.setBeaconId("secret-1")
        assertFalse(TestHost.inBackground { connector.connectBeacon(peripheral) })
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(listOf(Text.Resource(R.string.error_no_connection)), errors.drain())
        // Nothing reached the default handler; the refusal surfaced only as the no-connection
        // error text.
        assertEquals(emptyList<Throwable>(), uncaught)
    }

    @Test
    fun supportRequestUploadsBothLogs() {
        val success = Channel<Text>(Channel.UNLIMITED)
        val errorTexts = Channel<Text>(Channel.UNLIMITED)
        val submitter = SupportRequestSubmitter(sessionManager, objects.logManager, errorTexts, success, progress)
        objects.logManager.log(LogEntry(1, "App | Start", "Success"))
        // A snapshot of the temp directory lets the test prove that submitting leaves no temporary
        // files behind.
        val tmp = File(System.getProperty("java.io.tmpdir"))
        val before = tmp.list()!!.toSet()
        // One submit uploads the description, a zip whose log holds SDK tracker lines, and a txt
        // holding the app entry logged above in message: subtitle form.
        assertTrue(runBlocking { submitter.submitSupportRequest("Trips are missing") })
        assertEquals("Trips are missing", TestHost.server.bundleDescription("bundle-1.zip"))
        assertTrue(String(TestHost.server.log("bundle-1.zip")!!).contains("DrivoTracker|setHost"))
        assertTrue(String(TestHost.server.log("bundle-1.txt")!!).contains("App | Start: Success"))
        assertEquals(emptyList<String>(), app.cacheDir.list()!!.toList())
        assertEquals(before, tmp.list()!!.toSet())
        assertEquals(listOf<Text>(Text.Resource(R.string.success_support_contacted)), success.drain())

        // A 503 makes submit return false and post the generic unknown-error text.
        TestHost.server.failNext(503)
        assertFalse(runBlocking { submitter.submitSupportRequest("Again") })
        assertEquals(listOf<Text>(Text.Resource(R.string.error_unknown)), errorTexts.drain())
    }

    @Test
    fun onboardingConnectStartsTheRecording() {
        val holder = ViewModelHolder(BeaconConnector(sessionManager, errors, progress), sessionManager)
        val beacon = StandInBeacon(app).apply { advertise() }
        val peripheral = DrivoPeripheral(beacon.name, beacon.device)
        // Without a beacon id, onboarding stays visible, no message is posted and the tracker has
        // no beacon id.
        TestHost.inBackground { holder.startRecording(peripheral) }
        assertTrue(holder.onboardingVisible.value)
        assertTrue(holder.messages.drain().isEmpty())
        assertNull(DrivoTracker.getBeaconId().value)

        // With an id stored, starting a recording closes onboarding and replaces the stored id
        // with the beacon's name. It also posts the onboarding success text and gives the tracker
        // the beacon's address.
        sessionManager.setBeaconId("secret-1")
        TestHost.inBackground { holder.startRecording(peripheral) }
        assertFalse(holder.currentState().onboarding)
        assertFalse(holder.onboardingVisible.value)
        assertEquals(beacon.name, sessionManager.getBeaconId())
        assertEquals(listOf<Text>(Text.Resource(R.string.success_onboarding)), holder.messages.drain())
        assertEquals(beacon.address, DrivoTracker.getBeaconId().value)
    }

    @Test
    fun remoteFileCalls() {
        // The session reads the auth header through a lambda, so it gets the session manager's
        // current value whenever it asks.
        val session = RemoteSession(RemoteApi(service(TestHost.url)), TokenProvider { sessionManager.getAuthHeader() })
        val file = File(app.filesDir, "notes.txt").apply { writeText("drive safely") }
        // After uploading under its name, the server holds the same bytes, and reading by name
        // returns the text.
        runBlocking { cachedFileFromFile(session, "notes.txt", file) }
        assertArrayEquals(file.readBytes(), TestHost.server.file("notes.txt"))
        assertEquals("drive safely", runBlocking { cachedFileByText(session, "notes.txt") })
        // Posting raw content gets a 201 and is stored under the name file-1 given by the server.
        val posted = runBlocking { cachedFileByContent(session, RequestPayload("trip summary")) }
        assertEquals(201, posted.raw.code)
        assertArrayEquals("trip summary".toByteArray(), TestHost.server.file("file-1"))
        // A 500 on the next post surfaces as HttpStatusException.
        TestHost.server.failNext(500)
        assertThrows(HttpStatusException::class.java) { runBlocking { cachedFileByContent(session, RequestPayload("again")) } }
    }
}
