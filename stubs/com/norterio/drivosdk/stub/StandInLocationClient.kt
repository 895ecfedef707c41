/*
 * Stand-in for Play services' fused location client, which does not run without Play services:
 * location updates come from the platform's LocationManager (GPS provider), which Robolectric's
 * shadows carry. Only the calls that the SDK makes are served.
 */
package com.norterio.drivosdk.stub

import android.app.PendingIntent
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.internal.ApiKey
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LastLocationRequest
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Executor

class StandInLocationClient(context: Context) : FusedLocationProviderClient {
    private val manager = context.getSystemService(LocationManager::class.java)!!
    private val listeners = mutableMapOf<LocationListener, android.location.LocationListener>()

    override fun requestLocationUpdates(request: LocationRequest, listener: LocationListener, looper: Looper?): Task<Void> {
        val platform = android.location.LocationListener(listener::onLocationChanged)
        listeners[listener] = platform
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, platform, looper ?: Looper.getMainLooper())
        return Tasks.forResult(null)
    }

    override fun removeLocationUpdates(listener: LocationListener): Task<Void> {
        listeners.remove(listener)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    private fun unserved(): Nothing = throw UnsupportedOperationException("Not served by the stand-in.")

    override fun getApiKey(): ApiKey<Api.ApiOptions.NoOptions> = unserved()
    override fun flushLocations(): Task<Void> = unserved()
    override fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location> = unserved()
    override fun getCurrentLocation(request: CurrentLocationRequest, token: CancellationToken?): Task<Location> = unserved()
    override fun getLastLocation(): Task<Location> = unserved()
    override fun getLastLocation(request: LastLocationRequest): Task<Location> = unserved()
    override fun getLocationAvailability(): Task<LocationAvailability> = unserved()
    override fun removeLocationUpdates(intent: PendingIntent): Task<Void> = unserved()
    override fun removeLocationUpdates(callback: LocationCallback): Task<Void> = unserved()
    override fun requestLocationUpdates(request: LocationRequest, intent: PendingIntent): Task<Void> = unserved()
    override fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> = unserved()
    override fun requestLocationUpdates(request: LocationRequest, executor: Executor, callback: LocationCallback): Task<Void> = unserved()
    override fun requestLocationUpdates(request: LocationRequest, executor: Executor, listener: LocationListener): Task<Void> = unserved()
    override fun setMockLocation(location: Location): Task<Void> = unserved()
    override fun setMockMode(mockMode: Boolean): Task<Void> = unserved()
}
