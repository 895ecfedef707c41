/*
 * Part of the stand-in servers' setting: AppAuth connects over https only, while the stand-in
 * server runs plain http on this machine's loopback. This connection builder lets AppAuth reach it.
 */
package com.norterio.drivosdk.stub

import android.net.Uri
import net.openid.appauth.connectivity.ConnectionBuilder
import java.net.HttpURLConnection
import java.net.URL

object LoopbackConnectionBuilder : ConnectionBuilder {
    override fun openConnection(uri: Uri): HttpURLConnection = URL(uri.toString()).openConnection() as HttpURLConnection
}
