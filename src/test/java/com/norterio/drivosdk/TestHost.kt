package com.norterio.drivosdk

import android.Manifest
import android.app.Application
import android.app.Notification
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.norterio.drivosdk.stub.LoopbackConnectionBuilder
import com.norterio.drivosdk.stub.StubServer
import kotlinx.coroutines.runBlocking
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** The host app's part in the tests: one stand-in server for the run, and the SDK configured against it. */
object TestHost {
    const val TOKEN = "test-token"

    val server = StubServer(TOKEN)
    val url: String = server.start()

    fun configure(): Application {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        app.getSystemService(BluetoothManager::class.java)!!.adapter.enable()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        DrivoTracker.configure(app, Notification.Builder(app, "drivo").build())
        DrivoTracker.setHost(url)
        DrivoTracker.setToken(TOKEN)
        return app
    }

    /** Runs the unique work [name] as if its constraints were met, until all of it has finished. */
    fun runWork(app: Application, name: String): List<WorkInfo> {
        val workManager = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        return waitFor {
            val infos = workManager.getWorkInfosForUniqueWork(name).get()
            infos.filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
            infos.takeIf { it.isNotEmpty() && it.all { info -> info.state.isFinished } }
        }
    }

    /** Runs [block] off the main thread while the main looper runs what the stand-ins post. */
    fun <T : Any> inBackground(block: suspend () -> T): T {
        var result: Result<T>? = null
        Thread { result = runCatching { runBlocking { block() } } }.start()
        return waitFor { result }.getOrThrow()
    }

    /** Polls [check], running the main looper between polls, until it gives a value. */
    fun <T : Any> waitFor(timeout: Duration = Duration.ofSeconds(20), check: () -> T?): T {
        val end = System.nanoTime() + timeout.toNanos()
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper()
            check()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("Timed out.")
    }
}

/** The app's sign-in and service objects, joined as the app joins them, against the stand-in servers. */
class TestApp(val app: Application) {
    val logManager = LogManager(app)

    val authService = AuthService(
        app,
        AuthorizationService(app, AppAuthConfiguration.Builder().setConnectionBuilder(LoopbackConnectionBuilder).setSkipIssuerHttpsCheck(true).build()),
        TokenRenewer(service(TestHost.url), "app", logManager),
    )

    fun sessionManager(appId: String = "app-user"): SessionManager {
        lateinit var manager: SessionManager
        val component = SdkComponent(
            { ApiClient(logManager, service(TestHost.url), manager) },
            { GvwBeaconService(GvwManager(TestHost.url, manager), logManager, app) },
            { LogApi(service(TestHost.url), manager) },
        )
        manager = SessionManager(SessionHolderFactory(component), app.getSharedPreferences("session", Context.MODE_PRIVATE), authService, appId)
        return manager
    }

    /** Signs [userId] in at the stand-in sign-in service. */
    fun signIn(userId: String = "user-1"): AuthResponse {
        TestHost.server.setUser(userId, "Test User")
        return runBlocking { service<AuthApi>(TestHost.url).requestToken(TestHost.server.issueRefreshToken(), "app", "refresh_token") }
    }
}
