/*
 * Robolectric tests of MainActivity's screens. Each test launches the activity against
 * TestHost.url, with LoopbackConnectionBuilder as AppAuth's connection builder and optionally a
 * stored sign-in. It then drives the screen through Screen by visible text (click, type, drag) and
 * asserts on texts, started intents, permission requests and TestHost.server's beacon state.
 * Asynchronous results are awaited with TestHost.waitFor, whose blocks yield null through takeIf
 * until their condition holds.
 */
package com.norterio.drivosdk

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.mobiliar.cleverDrive.MainActivity
import ch.mobiliar.cleverDrive.R
import com.norterio.drivosdk.stub.LoopbackConnectionBuilder
import com.norterio.drivosdk.stub.StandInBeacon
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationServiceConfiguration
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Clock

@RunWith(RobolectricTestRunner::class)
class AppScreensTest {
    /**
     * Set by setUp before every test. launch and pick read it.
     */
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = TestHost.configure()
        // Each test starts with location services reported as on. Only the location permission
        // changes from test to test.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        // This is set on the static before any activity is built, so every launch in a test uses
        // the loopback connection builder and skips AppAuth's HTTPS issuer check.
        MainActivity.authConfiguration = AppAuthConfiguration.Builder().setConnectionBuilder(LoopbackConnectionBuilder).setSkipIssuerHttpsCheck(true).build()
    }

    private fun launch(signedIn: Boolean = true): Pair<MainActivity, Screen> {
        // The auth response is stored for CLIENT_ID before the activity is built. With signedIn
        // false nothing is stored here, so a response a test stored earlier is kept.
        if (signedIn) TestApp(app).run { sessionManager(MainActivity.CLIENT_ID).storeAuthResponse(signIn()) }
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.HOST, TestHost.url)
        // setup() takes the activity through create, start and resume, so hostView is already
        // composed when Screen wraps it.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return activity to Screen(activity.hostView)
    }

    /** Signs in, searches the beacons and picks [beacon] with the activation secret; [before] runs just before the pick. */
    private fun pick(beacon: StandInBeacon, before: () -> Unit = {}): Pair<MainActivity, Screen> {
        // pick follows this order: launch signed in, open the setup, start the search, then wait
        // until the advertised name appears in the list.
        val (activity, screen) = launch()
        screen.click("Set up a beacon").click("Search beacons")
        TestHost.waitFor { beacon.name.takeIf { it in screen.texts() } }
        // The beacon id holds "secret-1" until the connect succeeds. Later tests expect the
        // beacon's name after success and "secret-1" after a failure.
        activity.peripheralManager.sessionManager.setBeaconId("secret-1")
        // before runs after the secret is set and right before the click, so a server failure it
        // arranges hits the requests the pick triggers.
        before()
        screen.click(beacon.name)
        return activity to screen
    }

    @Test
    fun startShowsTheSignInThenTheDashboard() {
        // The signed-out screen is compared as an exact list, so any extra text fails the check.
        assertEquals(listOf("Sign in to set up your beacon.", "Sign in"), launch(signedIn = false).second.texts())
        val dashboard = launch().second.texts()
        // containsAll ignores order and any other texts on the dashboard.
        val expected = listOf("No beacon set up", "Bluetooth on, beacon not connected", "Uploads over mobile data: off", "Not recording", "Test User", "Set up a beacon", "Location", "Open the cockpit")
        assertTrue(dashboard.toString(), dashboard.containsAll(expected))
    }

    @Test
    fun refusedTokenRenewalAtTheStartShowsTheError() {
        // The stored token is already expired (expiresIn 0) and carries the refresh token
        // "refused", so the start must renew it. Launching with signedIn false keeps this response
        // from being replaced by a fresh signIn().
        TestApp(app).run { sessionManager(MainActivity.CLIENT_ID).storeAuthResponse(signIn().copy(refreshToken = "refused", expiresIn = 0)) }
        val screen = launch(signedIn = false).second
        TestHost.waitFor { "No connection to the server.".takeIf { it in screen.texts() } }
    }

    @Test
    fun beaconListConnectsThePickedBeaconThenAsksForTheLocation() {
        val beacon = StandInBeacon(app).apply { advertise() }
        val (activity, screen) = pick(beacon)
        val manager = activity.peripheralManager
        // waitFor returns once isActive turns true, which happens when the connect has finished.
        TestHost.waitFor { manager.isActive.takeIf { it } }
        assertFalse(manager.getStateCopy().isConnecting)
        // After a successful connect, the beacon id changes from "secret-1" to the beacon's name.
        assertEquals(beacon.name, manager.sessionManager.getBeaconId())
        assertTrue(TestHost.server.activated(beacon.name))
        assertTrue(screen.texts().containsAll(listOf("Location", "Allow the app to run in the background, so that trips are recorded.")))
        // The location work started recording with the beacon.
        TestHost.waitFor { DrivoTracker.getBluetoothConnected().value.takeIf { it } }
    }

    @Test
    fun failedConnectClearsTheConnectingFlagAndKeepsTheList() {
        val beacon = StandInBeacon(app).apply { advertise() }
        // failNext(503) is arranged inside before, so it applies to the pick's click and not to
        // the earlier sign-in or search.
        val (activity, screen) = pick(beacon) { TestHost.server.failNext(503) }
        TestHost.waitFor { "No connection to the server.".takeIf { it in screen.texts() } }
        val manager = activity.peripheralManager
        assertFalse(manager.getStateCopy().isConnecting)
        // After the failed connect, registration mode stays REGISTRATION, the id keeps the secret
        // and the found beacon stays listed.
        assertEquals(PeripheralPermission.REGISTRATION, manager.registrationMode.value)
        assertEquals("secret-1", manager.sessionManager.getBeaconId())
        assertTrue(beacon.name in screen.texts())
    }

    @Test
    fun locationRowAsksForThePermissionWhenDeniedElseOpensTheSettings() {
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Both location permissions are denied, so the first click on Location requests them
        // instead of opening the settings.
        shadowOf(app).denyPermissions(*location)
        val (activity, screen) = launch()
        screen.click("Location")
        assertArrayEquals(location, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Clearing the started activities means the later nextStartedActivity can only be the
        // intent from the second click.
        shadowOf(activity).clearNextStartedActivities()

        shadowOf(app).grantPermissions(*location)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(1, location, intArrayOf(0, 0))
        // The second click waits until the enabled state reports location as enabled, since only
        // then does the row open the settings.
        TestHost.waitFor { (activity.peripheralManager.enabled.value as EnabledState).enabled.takeIf { it } }
        screen.click("Location")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun supportFormCountsItsMessageSendsItAndClosesItsSheet() {
        val screen = launch().second.click("Contact support")
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("Message", "Describe your problem", "0/500")))
        // With an empty message, "0/500", Send is disabled.
        assertFalse(screen.enabled("Send"))

        // 501 characters is one over the 500 limit. Send stays disabled and the counter "501/500"
        // turns bold.
        screen.type("x".repeat(501))
        assertFalse(screen.enabled("Send"))
        assertEquals(FontWeight.Bold, screen.styles("501/500").single().fontWeight)

        // type replaces the text instead of appending: "Trips are missing" is 17 characters and
        // gives "17/500", not 518/500.
        screen.type("Trips are missing")
        assertEquals(FontWeight.Normal, screen.styles("17/500").single().fontWeight)
        screen.click("Send")
        // Send disappearing means the sheet has closed after sending.
        TestHost.waitFor { "Send".takeIf { it !in screen.texts() } }
        // Reopening the sheet shows the confirmation and a counter reset to "0/500".
        assertTrue(screen.click("Contact support").texts().containsAll(listOf("Support has been contacted.", "0/500")))
    }

    @Test
    fun feedbackSheetClosesOnBackAndOnALongDragDown() {
        val (activity, screen) = launch()
        // settle lets the sheet finish opening before back is pressed.
        screen.click("Contact support").settle()
        activity.onBackPressedDispatcher.onBackPressed()
        TestHost.waitFor { "Send".takeIf { it !in screen.texts() } }

        // A drag of 40 on Message leaves the sheet open, while the drag of 600 below closes it.
        screen.click("Contact support").drag("Message", 40f)
        assertTrue("Send" in screen.texts())
        screen.drag("Message", 600f)
        TestHost.waitFor { "Send".takeIf { it !in screen.texts() } }
    }

    @Test
    fun homeLinkOpensTheCockpit() {
        val (activity, screen) = launch()
        screen.click("Open the cockpit")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The link opens a VIEW intent whose data is exactly the cockpit_url string resource.
        assertEquals(app.getString(R.string.cockpit_url), opened.dataString)
    }

    @Test
    fun dashboardDialogsAllowTheBackgroundAndDeactivateTheBeacon() {
        val beacon = StandInBeacon(app).apply { advertise() }
        val (activity, screen) = pick(beacon)
        TestHost.waitFor { activity.peripheralManager.isActive.takeIf { it } }
        // "Allow" starts the system request to ignore battery optimizations for the app.
        screen.click("Allow")
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(activity).nextStartedActivity.action)
        screen.click("Check the contract")
        TestHost.waitFor { "Contract valid".takeIf { it in screen.texts() } }

        // Deactivating returns to the search, the server no longer lists the beacon as activated,
        // and DrivoTracker's beacon id becomes null.
        screen.click("Deactivate beacon").click("Deactivate")
        TestHost.waitFor { "Search beacons".takeIf { it in screen.texts() } }
        assertFalse(TestHost.server.activated(beacon.name))
        assertNull(DrivoTracker.getBeaconId().value)
    }

    @Test
    fun restartBlocksComposeTheirScreens() {
        val objects = TestApp(app)
        val sessionManager = objects.sessionManager()
        // The requester shares this test's sessionManager and logManager, and it is the argument
        // of the block at index 7 below.
        val requester = AuthorizationRequester(
            objects.authService, TestHost.url, "app", "app://signed-in", AuthorizationServiceConfiguration(android.net.Uri.parse(TestHost.url), android.net.Uri.parse(TestHost.url)),
            JSONObject(), EventChannel(), sessionManager, Clock.systemUTC(), objects.logManager,
        )
        // Ten restart blocks, indexed 0 to 9, each given the state and callback of one screen. The
        // expected texts below follow the same order.
        val restarts = listOf(
            CaseContinuation(RegistrationState(PeripheralPermission.REGISTRATION, StateCopy(), LocationState.Enabled), RegistrationInterface(BeaconSelectInterface({}, {})), 0, 0),
            CaseContinuation(StateCopy(isConnecting = true), BeaconSelectInterface({}, {}), 0, 1),
            CaseContinuation(null, ScreenState("Recording trips"), 0, 2),
            CaseContinuation(ContractState(true), ContractInterface {}, 0, 3),
            CaseContinuation(ContainerStyle(0.dp, 0), ContentOf { BasicText("Inside") }, 0, 4),
            CaseContinuation(ProfileState("Ann"), ProfileAction {}, 0, 5),
            CaseContinuation(ContentOf { BasicText("Why sign in") }, LoginAction {}, 0, 6),
            CaseContinuation(requester, AuthCallback {}, 0, 7),
            CaseContinuation(sessionManager, objects.logManager, 0, 8),
            CaseContinuation(ScreenModel("Log", listOf("line")), null, 0, 9),
        )
        // show composes the lambda, and each block is invoked with the current composer and 0.
        val screen = show { restarts.forEach { it.invoke(currentComposer, 0) } }
        val expected = listOf("Search again", "Connecting…", "Recording trips", "Contract valid", "Inside", "Ann", "Why sign in", "Signed out, beacon none", "Log", "line")
        assertTrue(screen.texts().toString(), screen.texts().containsAll(expected))
        // A new log entry recomposes the session screen through its restart block.
        objects.logManager.log(LogEntry(1, "App | Start", "Success"))
        // The entry's "App | Start" and "Success" appear as one text joined by ": ".
        assertTrue("App | Start: Success" in screen.texts())
    }

    @Test
    fun setContentKeepsTheHostsComposition() {
        val (host, parent) = newHost()
        val first = ComposeViewHelper.setContent(host, parent, ContentOf { BasicText("one") })
        val second = ComposeViewHelper.setContent(host, parent, ContentOf { BasicText("two") })
        // The second setContent returns the same object as the first instead of making a new one.
        assertSame(first, second)
        // One child remains, showing only the content of the second call.
        assertEquals(1, host.childCount)
        assertEquals(listOf("two"), Screen(host).texts())
    }
}
