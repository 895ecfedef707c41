package com.norterio.drivosdk

import android.content.Intent
import ch.mobiliar.cleverDrive.MainActivity
import com.norterio.drivosdk.stub.LoopbackConnectionBuilder
import net.openid.appauth.AppAuthConfiguration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start under Robolectric, against the stand-in servers: a user signed in at the
 * stand-in sign-in service, then MainActivity launched with the stand-in's URL as its host. Run it
 * with `mvn -B test -Dtest=AppExample`; it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() {
        val app = TestHost.configure()
        MainActivity.authConfiguration = AppAuthConfiguration.Builder().setConnectionBuilder(LoopbackConnectionBuilder).setSkipIssuerHttpsCheck(true).build()
        val signedOut = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(MainActivity.HOST, TestHost.url)).setup().get()
        println("Signed out, the screen shows: " + Screen(signedOut.hostView).texts())

        TestApp(app).run { sessionManager(MainActivity.CLIENT_ID).storeAuthResponse(signIn()) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(MainActivity.HOST, TestHost.url)).setup().get()
        println("Signed in, the screen shows: " + Screen(activity.hostView).texts())
    }
}
