package com.norterio.drivosdk

import androidx.compose.foundation.pager.PagerState
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/** The app's screens' view model: the screens it asks to navigate to go out on [navigation]. */
open class ScreenViewModel : ViewModel() {
    val navigation = MutableSharedFlow<Int>(extraBufferCapacity = 1)
}

/** Which of the app's screens shows. */
class NavigationController {
    val screen = MutableStateFlow(0)

    fun navigate(screen: Int) {
        this.screen.value = screen
    }
}

/** Follows a view model's navigation requests with the controller. */
class ViewModelNavigationBlock(
    private val viewModel: ScreenViewModel,
    private val controller: NavigationController?,
    continuation: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = viewModel.navigation.collect { controller?.navigate(it) }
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
