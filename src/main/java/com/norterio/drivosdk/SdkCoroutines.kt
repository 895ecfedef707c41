package com.norterio.drivosdk

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ExplicitGroupsComposable
import androidx.compose.runtime.NonRestartableComposable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Starts a coroutine from Java; a null context or start takes the default, the mask is unused. */
object CoroutineLauncher {
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun launch(
        scope: CoroutineScope,
        context: CoroutineContext?,
        start: CoroutineStart?,
        block: suspend CoroutineScope.() -> Unit,
        defaults: Int,
    ): Job = scope.launch(context ?: EmptyCoroutineContext, start ?: CoroutineStart.DEFAULT, block)

    /** The capacity of a hash set or map that takes [expectedSize] elements without growing. */
    @JvmStatic
    fun capacity(expectedSize: Int) = when {
        expectedSize < 3 -> expectedSize + 1
        expectedSize < 1 shl 30 -> (expectedSize / 0.75f + 1f).toInt()
        else -> Int.MAX_VALUE
    }

    /** The user's name and the button that leads to the profile. */
    @JvmStatic
    @Composable
    @NonRestartableComposable
    @ExplicitGroupsComposable
    fun profileScreen(state: ProfileState?, toProfile: ProfileAction) = Restartable(0x5072, CaseContinuation(state, toProfile, 0, 5)) {
        Column {
            BasicText(state?.name ?: "Signed in")
            Button("Profile") { toProfile.openProfile() }
        }
    }
}

object CoroutineScopes {
    @JvmStatic
    fun create(context: CoroutineContext): CoroutineScope = CoroutineScope(context)

    @JvmStatic
    fun scopeOf(viewModel: ViewModel) = viewModel.viewModelScope

    /** Whether the beacon's contract is valid, and the button that checks it. */
    @JvmStatic
    @Composable
    @NonRestartableComposable
    @ExplicitGroupsComposable
    fun contractScreen(state: ContractState, contractInterface: ContractInterface) = Restartable(0x436e, CaseContinuation(state, contractInterface, 0, 3)) {
        Column {
            BasicText(when (state.valid) { true -> "Contract valid"; false -> "No valid contract"; null -> "Contract not checked" })
            Button("Check the contract") { contractInterface.check() }
        }
    }
}

object SdkDispatchers {
    /** Where the SDK continues work that a Bluetooth callback starts. */
    @JvmField
    val callbackDispatcher: CoroutineDispatcher = Dispatchers.IO
}
