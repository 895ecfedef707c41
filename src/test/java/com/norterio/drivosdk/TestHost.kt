package com.norterio.drivosdk

import android.Manifest
import android.app.Application
import android.app.Notification
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.AndroidUiFrameClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.norterio.drivosdk.stub.LoopbackConnectionBuilder
import com.norterio.drivosdk.stub.StubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The host app's part in the tests: one stand-in server for the run, and the SDK configured against it. */
object TestHost {
    const val TOKEN = "test-token"

    val server = StubServer(TOKEN)
    val url: String = server.start()

    fun configure(): Application {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric drops the main thread's queue between tests, and with it the loop that sends the
        // snapshot's apply notifications: ComposeViewHelper starts it again.
        SnapshotManager.started.set(false)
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

/** A frame clock whose frames come 16 ms apart at once. */
object TestFrames : MonotonicFrameClock {
    private var time = 0L

    override suspend fun <R> withFrameNanos(onFrame: (frameTimeNanos: Long) -> R): R = onFrame(16_000_000L * ++time)
}

/** A new activity's host view, and a running recomposer to compose in, as the app's start makes them. */
fun newHost(): Pair<ComposeHostView, CompositionParent> {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val frames = Dispatchers.Main + AndroidUiFrameClock(Choreographer.getInstance())
    val recomposer = Recomposer(frames)
    CoroutineScope(frames).launch { recomposer.runRecomposeAndApplyChanges() }
    return ComposeHostView(activity).also(activity::setContentView) to CompositionParent(recomposer)
}

/** Shows [content] in a new activity, with ComposeViewHelper's setContent as the app's start does. */
fun show(content: @Composable () -> Unit): Screen = newHost().let { (host, parent) ->
    ComposeViewHelper.setContent(host, parent, ContentOf(content))
    Screen(host)
}

/** The app's screen in [host] (a ComposeHostView), read and used through its semantics, as a user sees and taps it. */
class Screen(private val host: ViewGroup) {
    private fun nodes(): List<SemanticsNode> {
        val root = (host.getChildAt(0) as ComposeRootView).owner.semanticsOwner.unmergedRootSemanticsNode
        return generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten().toList()
    }

    /** Runs the main looper's frames until the screen is settled. */
    fun settle(): Screen = apply { repeat(20) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) } }

    fun texts(): List<String> = settle().nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun node(text: String) = settle().nodes().first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    fun enabled(text: String) = SemanticsProperties.Disabled !in node(text).config

    /** Taps what shows [text]: its node, or the nearest one around it that is clickable. */
    fun click(text: String): Screen = apply {
        generateSequence(node(text)) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
    }

    fun styles(text: String) = node(text).config[SemanticsProperties.Text].single().spanStyles.map { it.item }

    /** Drags the node showing [text] down by [distance] pixels, as a finger does. */
    fun drag(text: String, distance: Float): Screen = apply {
        val view = (host.getChildAt(0) as ComposeRootView).owner.view
        val start = node(text).boundsInRoot.center
        val downTime = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) {
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, start.x, y, 0))
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        }
        send(MotionEvent.ACTION_DOWN, start.y)
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, start.y + distance * step / 10)
        send(MotionEvent.ACTION_UP, start.y + distance)
        settle()
    }

    fun type(text: String): Screen = apply { nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text)) }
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
