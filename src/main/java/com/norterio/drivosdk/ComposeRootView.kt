@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PROPERTY_TYPE")

package com.norterio.drivosdk

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.AndroidComposeView
import androidx.compose.ui.platform.ProvideAndroidCompositionLocals
import androidx.compose.ui.platform.ViewRootForTest
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.CoroutineContext

/**
 * The view that holds Compose ui's root owner view, whose layout node tree a composition fills.
 * Compose ui keeps that owner view to itself, so this file reaches it past its internal visibility.
 */
class ComposeRootView(context: Context, effectContext: CoroutineContext) : FrameLayout(context) {
    private val composeView = AndroidComposeView(context, effectContext)

    /** The owner view, for reading its semantics. */
    val owner: ViewRootForTest get() = composeView

    val view: View get() = this

    val root get() = composeView.root

    init {
        addView(composeView)
    }

    /** Runs [callback] with the view's lifecycle owner once the view is attached and has one. */
    fun whenOwnersAvailable(callback: (LifecycleOwner) -> Unit) = composeView.setOnViewTreeOwnersAvailable { callback(it.lifecycleOwner) }

    /** Composes [content] with the owner's Android locals (its context, configuration, lifecycle and density). */
    @Composable
    fun provideLocals(content: ComposableContent) {
        LaunchedEffect(composeView) { composeView.boundsUpdatesEventLoop() }
        ProvideAndroidCompositionLocals(composeView) { content.invoke(currentComposer, 0) }
    }
}
