/*
 * Builds the app's objects in onCreate and hands them to a Compose host view. The server host
 * comes from the launching intent's extra or the app_host resource. Every Retrofit service, the
 * discovery document and the authorize and token endpoints are built by appending to it, so it
 * must end with "/". The session manager is declared before the SDK component whose provider
 * lambdas capture it, and is assigned right after the component exists. Four event channels are
 * shared by position between the connector, the overlay and the peripheral manager. A recomposer,
 * run in the activity's lifecycle scope, drives the content.
 */
package ch.mobiliar.cleverDrive

import android.app.Notification
import android.net.Uri
import android.os.Bundle
import android.view.Choreographer
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.AndroidUiFrameClock
import androidx.lifecycle.lifecycleScope
import com.norterio.drivosdk.ApiClient
import com.norterio.drivosdk.AuthService
import com.norterio.drivosdk.AuthorizationRequester
import com.norterio.drivosdk.BeaconConnector
import com.norterio.drivosdk.ComposableContentLambda
import com.norterio.drivosdk.ComposeHostView
import com.norterio.drivosdk.ComposeViewHelper
import com.norterio.drivosdk.CompositionParent
import com.norterio.drivosdk.DrivoTracker
import com.norterio.drivosdk.EventChannel
import com.norterio.drivosdk.GvwBeaconService
import com.norterio.drivosdk.GvwManager
import com.norterio.drivosdk.LogApi
import com.norterio.drivosdk.LogManager
import com.norterio.drivosdk.Overlay
import com.norterio.drivosdk.OverviewModel
import com.norterio.drivosdk.PeripheralManager
import com.norterio.drivosdk.ScanBeaconUseCase
import com.norterio.drivosdk.SdkComponent
import com.norterio.drivosdk.SessionHolderFactory
import com.norterio.drivosdk.SessionManager
import com.norterio.drivosdk.Settings
import com.norterio.drivosdk.SupportFormState
import com.norterio.drivosdk.TokenRenewer
import com.norterio.drivosdk.service
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import org.json.JSONObject
import java.time.Clock

/**
 * The app's start: configures the SDK, builds the session, the beacon services and the view models
 * against the app's servers (the launching intent's [HOST] extra, else the configured app_host),
 * and shows the app's screen, beginning with the sign-in or the dashboard.
 */
class MainActivity : ComponentActivity() {
    /**
     * A field because onRequestPermissionsResult forwards to its launcher; a result arriving
     * before onCreate assigns it would throw UninitializedPropertyAccessException.
     */
    lateinit var peripheralManager: PeripheralManager
    /**
     * The activity's only content view; composition is attached to it through ComposeViewHelper,
     * not through setContent on the activity.
     */
    lateinit var hostView: ComposeHostView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intent extra wins over the resource, so a launcher can point the app at another
        // server; a host "<h>/" yields "<h>/token", "<h>/authorize" and
        // "<h>/.well-known/openid-configuration" below.
        val host = intent.getStringExtra(HOST) ?: getString(R.string.app_host)
        // Configures the tracker first, with the application and a notification on the "drivo"
        // channel titled from notification_recording, before any SDK object is built.
        DrivoTracker.configure(application, Notification.Builder(this, "drivo").setContentTitle(getString(R.string.notification_recording)).build())

        // One log manager is passed to the renewer, the API clients, the peripheral manager, the
        // requester and the support form, so all their entries share one entry list and one
        // app.log.
        val logManager = LogManager(this)
        // AppAuth uses the companion's authConfiguration as read here, so a replacement must be
        // assigned before onCreate runs; token renewal uses its own Retrofit service on the same
        // host.
        val authService = AuthService(this, AuthorizationService(this, authConfiguration), TokenRenewer(service(host), CLIENT_ID, logManager))
        // Declared first because the provider lambdas below capture it, and the session manager
        // itself needs the finished component.
        lateinit var sessionManager: SessionManager
        // The providers are lambdas, so their clients are built only when invoked; invoking one
        // before sessionManager is assigned would throw UninitializedPropertyAccessException.
        val component = SdkComponent(
            { ApiClient(logManager, service(host), sessionManager) },
            { GvwBeaconService(GvwManager(host, sessionManager), logManager, this) },
            { LogApi(service(host), sessionManager) },
        )
        // Session data persists in the private "session" preferences, under the same client id the
        // renewer and the requester use.
        sessionManager = SessionManager(SessionHolderFactory(component), getSharedPreferences("session", MODE_PRIVATE), authService, CLIENT_ID)
        // Progress, success, info and error messages, shown by the overlay.
        val channels = List(4) { EventChannel() }
        // Channels are passed by index in the order the comment above gives: the connector gets 3
        // and 0, the overlay all four in order, and the manager 0 to 3 one by one.
        peripheralManager = PeripheralManager(
            sessionManager, Settings(getSharedPreferences("settings", MODE_PRIVATE)), ScanBeaconUseCase(),
            BeaconConnector(sessionManager, channels[3], channels[0]), component.apiClientProvider.get(), Overlay(*channels.toTypedArray()),
            channels[0], channels[1], channels[2], channels[3], logManager,
        )
        // The requester gets both the discovery document's URL and explicit authorize and token
        // URIs built from the host; the redirect is "<package>:/signed-in", and channel 3 is
        // passed to it.
        val requester = AuthorizationRequester(
            authService, host + ".well-known/openid-configuration", CLIENT_ID, "$packageName:/signed-in",
            AuthorizationServiceConfiguration(Uri.parse(host + "authorize"), Uri.parse(host + "token")), JSONObject(), channels[3],
            sessionManager, Clock.systemUTC(), logManager, authConfiguration.connectionBuilder,
        )
        // The dashboard model combines the peripheral manager, a support form over the same
        // session and log, and the sign-in requester.
        val model = OverviewModel(peripheralManager, SupportFormState(sessionManager, logManager), requester)

        hostView = ComposeHostView(this)
        setContentView(hostView)
        // The recomposer runs on the main thread, a frame at a time.
        val frames = Dispatchers.Main + AndroidUiFrameClock(Choreographer.getInstance())
        // The recomposer runs on the frame-clocked main dispatcher set up above.
        val recomposer = Recomposer(frames)
        // runRecomposeAndApplyChanges suspends for as long as recomposition runs, so it gets its
        // own coroutine; in lifecycleScope it is cancelled when the activity is destroyed.
        lifecycleScope.launch(frames) { recomposer.runRecomposeAndApplyChanges() }
        // Binds the model's content to the host view, with the recomposer above as its composition
        // parent.
        ComposeViewHelper.setContent(hostView, CompositionParent(recomposer), ComposableContentLambda(model, 0, 1))
    }

    @Deprecated("The location permission's answer, which the location status row asked for.")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // super is still called before the result is forwarded; the suppression only silences the
        // deprecation warning.
        @Suppress("DEPRECATION")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every result is forwarded, whatever its requestCode.
        peripheralManager.launcher.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        /**
         * The intent extra's name, read in onCreate.
         */
        const val HOST = "host"
        /**
         * The client id given to the renewer, the session manager and the sign-in request.
         */
        const val CLIENT_ID = "app"

        /** How AppAuth reaches the sign-in service; a host app may set another before the start. */
        var authConfiguration: AppAuthConfiguration = AppAuthConfiguration.DEFAULT
    }
}
