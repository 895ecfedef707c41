/*
 * Shows a location row with a green tick only when location is Enabled and a warning otherwise.
 * Tapping requests fine and coarse location when permission was denied, and opens system location
 * settings in every other state.
 */
package com.norterio.drivosdk

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import ch.mobiliar.cleverDrive.R

@Composable
fun showLocationStatus(locationState: LocationState) {
    // The cast requires composing inside an Activity, which both the permission request and
    // startActivity use.
    val context = LocalContext.current as Activity
    StatusRow(
        item = stringResource(id = R.string.settings_location),
        subtitle = null,
        status = if (locationState == LocationState.Enabled) R.drawable.icon_tick_green else R.drawable.icon_warning,
        actionType = ActionType.EXTERNAL,
        onClick = {
            if (locationState == LocationState.PermissionDenied) {
                PermissionManager.request(listOf(Permission.FineLocation, Permission.CoarseLocation), context)
            } else
                context.startActivity(
                    Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    )
                )
        }
    )
}
