package com.norterio.drivosdk

import androidx.compose.foundation.pager.PagerState
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/** The app's screens' view model: [submit] runs a screen's action and tells whether it succeeded. */
open class ScreenViewModel : ViewModel() {
    open suspend fun submit() = true
}

/** Which of the app's screens shows: 0 the dashboard, 1 the beacon registration, 2 the dashboard with the session's details. */
open class NavigationController {
    val screen = MutableStateFlow(0)

    fun navigate(screen: Int) {
        this.screen.value = screen
    }

    open fun back() = navigate(0)
}

/** Runs a view model's action and, when it succeeds, goes back with the controller. */
class ViewModelNavigationBlock(
    private val viewModel: ScreenViewModel,
    private val controller: NavigationController?,
    continuation: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (viewModel.submit()) controller?.back()
    }
}

/** Navigates to the screen numbered [screen]. */
class NavigationAction(private val controller: NavigationController, private val screen: Int) : () -> Unit {
    override fun invoke() = controller.navigate(screen)
}

/** Scrolls a pager to its next page. */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
class PagerScrollBlock(private val pagerState: PagerState, continuation: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
