/*
 * Checks sign-in and session handling against the test host. It covers the authorization request
 * built from discovery or a fallback configuration, and storing, restoring and removing a session.
 * It also covers token renewal with its errors mapped and logged, fetching and caching the app
 * config, and the end-session response round trip. setUp installs a fake browser before building
 * TestApp, so an installed package resolves browsable http and https links.
 */
package com.norterio.drivosdk

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.norterio.drivosdk.stub.LoopbackConnectionBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.EndSessionRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest
import java.time.Clock
import java.util.Date
import android.util.Base64

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private lateinit var app: Application
    private lateinit var objects: TestApp
    private lateinit var logManager: LogManager
    private lateinit var sessionManager: SessionManager

    /**
     * Each call builds a new manager over the same stored data, which shows what persists.
     */
    private fun newSessionManager(appId: String = "app-user") = objects.sessionManager(appId)

    private fun signIn(userId: String = "user-1") = objects.signIn(userId)

    @Before
    fun setUp() {
        app = TestHost.configure()
        installBrowser()
        objects = TestApp(app)
        logManager = objects.logManager
        sessionManager = newSessionManager()
    }

    /**
     * Registers a browsable VIEW handler for http and https and installs its package with a
     * signature, so package lookups find it.
     */
    private fun installBrowser() {
        val filter = IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("http")
            addDataScheme("https")
        }
        val browser = ResolveInfo().apply {
            this.filter = filter
            activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Browser" }
        }
        val intent = Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null))
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, browser)
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.browser"
            signatures = arrayOf(Signature("0102"))
        })
    }

    @Test
    fun signInIntentCarriesThePkceRequest() {
        val fallback = AuthorizationServiceConfiguration(Uri.parse("https://login.example.com/authorize"), Uri.parse("https://login.example.com/token"))
        fun requester(discovery: String) = AuthorizationRequester(
            objects.authService, discovery, "app", "app://signed-in", fallback, JSONObject(), Channel(), sessionManager,
            Clock.systemUTC(), logManager, LoopbackConnectionBuilder,
        )
        fun authorizationUri(requester: AuthorizationRequester): Uri {
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            // Before any Content is composed, completeSession starts no activity.
            CoroutineScope(Dispatchers.Main).launch { requester.completeSession() }
            TestHost.waitFor { true }
            assertNull(shadowOf(activity).nextStartedActivityForResult)
            // Once Content is composed, completeSession starts AppAuth's management activity for a
            // result; the authorization URI is in its authIntent extra.
            activity.setContent { requester.Content {} }
            CoroutineScope(Dispatchers.Main).launch { requester.completeSession() }
            val started = TestHost.waitFor { shadowOf(activity).nextStartedActivityForResult }.intent
            assertEquals("net.openid.appauth.AuthorizationManagementActivity", started.component!!.className)
            @Suppress("DEPRECATION")
            return started.getParcelableExtra<Intent>("authIntent")!!.data!!
        }

        val uri = authorizationUri(requester(TestHost.url + ".well-known/openid-configuration"))
        assertEquals(TestHost.url + "authorize", uri.buildUpon().clearQuery().build().toString())
        assertEquals("openid offline_access mobiliar.gvw-recappadapter profile", uri.getQueryParameter("scope"))
        assertEquals("S256", uri.getQueryParameter("code_challenge_method"))
        // A SHA-256 digest is 32 bytes, and its unpadded base64url form is 43 characters.
        assertEquals(43, uri.getQueryParameter("code_challenge")!!.length)
        // State and nonce are generated separately.
        assertNotEquals(uri.getQueryParameter("state"), uri.getQueryParameter("nonce"))
        assertEquals("code", uri.getQueryParameter("response_type"))

        // If discovery fails, the given fallback configuration is used.
        val offline = authorizationUri(requester(TestHost.url + "missing"))
        assertEquals("https://login.example.com/authorize", offline.buildUpon().clearQuery().build().toString())
    }

    @Test
    fun sessionIsStoredRestoredAndRemoved() {
        // After sign-in, the session shows as logged in but not refreshed.
        sessionManager.storeAuthResponse(signIn())
        assertTrue(sessionManager.isLoggedIn.value)
        assertEquals("user-1", sessionManager.session!!.data.user.id)
        assertFalse(sessionManager.isRefreshed)
        sessionManager.setBeaconId("D7:A0:00:00:00:01")

        // A fresh manager reads the session and beacon id back.
        val restored = newSessionManager()
        assertTrue(restored.isLoggedIn.value)
        assertEquals("D7:A0:00:00:00:01", restored.getBeaconId())
        assertEquals("user-1", restored.session!!.data.user.id)

        // saveSession(null) removes the session, and setting a beacon id afterwards does not
        // create a new one.
        restored.saveSession(null)
        assertNull(newSessionManager().loadSession())
        newSessionManager().setBeaconId("D7:A0:00:00:00:02")
        assertNull(newSessionManager().loadSession())

        val appUser = newSessionManager("app-user")
        // Signing in as the manager's own app user marks the session refreshed, and that flag is
        // stored.
        appUser.storeAuthResponse(signIn("app-user"))
        assertTrue(appUser.isRefreshed)
        assertTrue(newSessionManager().loadSession()!!.isRefreshed)
        // A later sign-in on the same manager shows its own user, unrefreshed and with no beacon.
        appUser.setBeaconId("D7:A0:00:00:00:03")
        appUser.storeAuthResponse(signIn("user-2"))
        assertEquals("user-2", appUser.userInfo!!.id)
        assertFalse(appUser.isRefreshed)
        assertNull(appUser.getBeaconId())
    }

    @Test
    fun expiringTokenIsRenewed() {
        // Without a stored session, NotAuthenticated is thrown.
        assertThrows(DrivoException.NotAuthenticated::class.java) { runBlocking { sessionManager.getValidSession() } }
        val response = signIn()
        sessionManager.storeAuthResponse(response)
        assertEquals(response.accessToken, runBlocking { sessionManager.getValidSession() })

        val stored = sessionManager.loadSession()!!
        // An expiry 30 seconds away counts as expiring: getValidSession renews the token and
        // stores the new one.
        sessionManager.saveSession(stored.copy(token = stored.token!!.copy(expiresAt = Date(System.currentTimeMillis() + 30_000))))
        val renewed = runBlocking { sessionManager.getValidSession() }
        assertNotEquals(response.accessToken, renewed)
        assertEquals(renewed, sessionManager.loadSession()!!.token!!.accessToken)
    }

    @Test
    fun tokenRenewalFailuresAreMappedAndLogged() {
        val renewer = TokenRenewer(service(TestHost.url), "app", logManager)
        // An unknown refresh token maps to SessionExpired, a server 500 to HttpError and a failed
        // connection to NoConnection; each is logged with its own subtitle.
        assertThrows(BeaconException.SessionExpired::class.java) { runBlocking { renewer.renewToken("unknown") } }
        TestHost.server.failNext(500)
        assertThrows(BeaconException.HttpError::class.java) { runBlocking { renewer.renewToken(TestHost.server.issueRefreshToken()) } }
        val offline = TokenRenewer(service("http://127.0.0.1:9/"), "app", logManager)
        assertThrows(BeaconException.NoConnection::class.java) { runBlocking { offline.renewToken("any") } }
        assertEquals(
            listOf("Failure - User session expired", "Failure - Http exception with code 500", "Failure - No connection"),
            logManager.entries.value.map { it.subtitle },
        )
    }

    @Test
    fun appConfigIsFetchedOnceAndGivenToTheTracker() {
        sessionManager.storeAuthResponse(signIn())
        // The server's call count is read before fetching, so the check below allows exactly one
        // request.
        val calls = TestHost.server.calls("appconfig")
        val config = runBlocking { sessionManager.fetchAppConfig() }
        // The config's token and host are also copied into DrivoPreferenceManager and
        // SdkPreferences.
        assertEquals(AppConfig(TestHost.TOKEN, TestHost.url), config)
        assertEquals(TestHost.url, DrivoPreferenceManager.host)
        assertEquals(TestHost.TOKEN, SdkPreferences.preferences.getString("drivoToken", null))
        // A second fetch returns the same config without a second request.
        assertEquals(config, runBlocking { sessionManager.fetchAppConfig() })
        assertEquals(calls + 1, TestHost.server.calls("appconfig"))
    }

    @Test
    fun endSessionResponseIsReadFromItsJsonAndWrittenBack() {
        val configuration = AuthorizationServiceConfiguration(Uri.parse(TestHost.url + "authorize"), Uri.parse(TestHost.url + "token"), null, Uri.parse(TestHost.url + "logout"))
        val request = EndSessionRequest.Builder(configuration).setPostLogoutRedirectUri(Uri.parse("app://signed-out")).setState("s1").build()
        // The JSON nests the request under "request" next to the state, and toIntent puts the same
        // JSON under AppAuth's end-session response extra.
        val json = EndSessionResponseHolder(request, "s1").jsonSerialize()
        val read = EndSessionResponseHolder(EndSessionRequest.jsonDeserialize(json.getJSONObject("request")), json.getString("state"))
        assertEquals("s1", read.state)
        assertEquals("app://signed-out", read.request.postLogoutRedirectUri.toString())
        assertEquals(json.toString(), read.toIntent().getStringExtra("net.openid.appauth.EndSessionResponse"))
    }
}
