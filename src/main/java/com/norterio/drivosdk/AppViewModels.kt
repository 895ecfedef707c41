package com.norterio.drivosdk

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.unit.IntOffset
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.viewModelScope
import com.norterio.drivosdk.bluetooth.DrivoPeripheral
import kotlinx.coroutines.CoroutineScope
import ch.mobiliar.cleverDrive.R
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// The beacon registration's view model (PeripheralManager) and its state.

/** The base of the app's view models. */
open class ViewModelBase : ScreenViewModel()

/** The app's settings. */
class Settings(val preferences: SharedPreferences)

/** Finds the beacons near the phone. */
class ScanBeaconUseCase {
    operator fun invoke() = DrivoTracker.discoverBeacons()
}

/** A channel of the texts that the app's screens show: progress, success, info or error messages; null clears one. */
class EventChannel : Channel<Text?> by Channel(Channel.UNLIMITED)

/** The latest message of each of [channels], over the app's screens. */
class Overlay(private vararg val channels: EventChannel) {
    private val messages = mutableStateListOf<Text?>().apply { channels.forEach { add(null) } }

    fun render(changed: Int, composer: UiComposer) = composer.composer.compose {
        channels.forEachIndexed { index, channel -> LaunchedEffect(channel) { for (text in channel) messages[index] = text } }
        Column { messages.filterNotNull().forEach { BasicText(textOf(it)) } }
    }
}

class MutableValue(state: MutableState<Any?>) : MutableState<Any?> by state

class DerivedValue(state: State<Any?>) : State<Any?> by state

object StateFactory {
    @JvmStatic
    fun mutableState(value: Any?, policy: SnapshotMutationPolicy<Any?>) = MutableValue(mutableStateOf(value, policy))

    @JvmStatic
    fun derivedState(calculation: () -> Any?) = DerivedValue(derivedStateOf(calculation))
}

object StatePolicy {
    @JvmField
    val DEFAULT = structuralEqualityPolicy<Any?>()
}

/** The registration's step: pick a beacon, then allow the location. */
enum class PeripheralPermission { REGISTRATION, LOCATION }

/** Whether the location is allowed and on. */
data class EnabledState(val enabled: Boolean)

/** The beacon being set up. */
data class PendingState(val peripheral: DrivoPeripheral? = null)

/** The beacons found, and whether one is being connected. */
data class StateCopy(val beacons: List<DrivoPeripheral> = emptyList(), val isConnecting: Boolean = false)

/**
 * The registration's start: once the user is signed in, loads the app config, which carries the
 * SDK's host and token. It runs before the manager's state exists, so it uses none of it.
 */
class InitTask(private val manager: PeripheralManager, continuation: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snapshotFlow { manager.sessionManager.isLoggedIn.value }.first { it }
        try {
            manager.sessionManager.fetchAppConfig()
        } catch (e: DrivoException) {
            manager.errorChannel.send(Text.Resource(R.string.error_no_connection))
        }
    }
}

/** Searches the beacons, listing each one found once. */
class ScanListener(private val manager: PeripheralManager) : CoroutineScopeHolder {
    override fun invoke(): Any {
        manager.setStateCopy(manager.getStateCopy().copy(beacons = emptyList()))
        return manager.viewModelScope.launch {
            manager.scanBeaconUseCase().collect { beacon ->
                val state = manager.getStateCopy()
                if (state.beacons.none { it.address == beacon.address }) manager.setStateCopy(state.copy(beacons = state.beacons + beacon))
            }
        }
    }
}

/** Sets up the beacon picked from the list. */
class SelectPeripheralCallback(private val manager: PeripheralManager) : (DrivoPeripheral) -> Unit {
    override fun invoke(peripheral: DrivoPeripheral) {
        manager.setPendingState(PendingState(peripheral))
        manager.viewModelScope.launch { ConnectPeripheralCoroutine(manager, peripheral).connectPeripheral() }
    }
}

/** Takes the answer to the location permission request up in the location work. */
class LauncherCallback(private val manager: PeripheralManager, kind: Int) : ActivityCompat.OnRequestPermissionsResultCallback {
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        manager.viewModelScope.launch { LocationCoroutine(manager).launch() }
    }
}

/** Recomposes [manager]'s content. */
class RestartLambda(private val changed: Int, kind: Int, private val manager: PeripheralManager) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, flags: Int) = manager.Content(Preconditions.changedFlags(changed or 1), UiComposer(composer))
}

/** The location work: notes whether the location is allowed and on, and then records trips with the beacon being set up. */
class LocationCoroutine(private val manager: PeripheralManager) {
    suspend fun launch() {
        val enabled = LocationState.of(AppContextProvider.getContext()!!) == LocationState.Enabled
        manager.enabled.value = EnabledState(enabled)
        val beacon = manager.getPendingState().peripheral
        if (enabled && beacon != null) DrivoTracker.startRecording(beacon)
    }
}

/** The location's state, which the location work's [PeripheralManager.enabled] follows. */
val PeripheralManager.locationState: LocationState
    get() = if ((enabled.value as EnabledState).enabled) LocationState.Enabled else LocationState.of(AppContextProvider.getContext()!!)

enum class LocationState {
    Enabled, Disabled, PermissionDenied;

    companion object {
        fun of(context: Context) = when {
            ContextCompat.checkSelfPermission(context, Permission.FineLocation.manifest) != PackageManager.PERMISSION_GRANTED -> PermissionDenied
            LocationManagerCompat.isLocationEnabled(context.getSystemService(android.location.LocationManager::class.java)!!) -> Enabled
            else -> Disabled
        }
    }
}

enum class Permission(val manifest: String) {
    FineLocation(Manifest.permission.ACCESS_FINE_LOCATION),
    CoarseLocation(Manifest.permission.ACCESS_COARSE_LOCATION),
}

object PermissionManager {
    /** Asks for [permissions]; [activity] hands the answer on. */
    fun request(permissions: List<Permission>, activity: Activity) =
        ActivityCompat.requestPermissions(activity, permissions.map { it.manifest }.toTypedArray(), 1)
}

/** The app's small lambdas: a support message's change (2), a sheet's offset (3) and the registration's active flag (4). */
class StateLambda(private val kind: Int, private val captured: Any) : ValueCallback, () -> Any? {
    override fun invoke(value: Any?): Any? = when (kind) {
        2 -> (captured as SupportFormState).message = value as String
        else -> IntOffset(0, (captured as FloatHolder).floatValue.roundToInt())
    }

    override fun invoke(): Any? = (captured as PeripheralManager).run {
        registrationMode.value == PeripheralPermission.LOCATION && (enabled.value as EnabledState).enabled
    }
}
