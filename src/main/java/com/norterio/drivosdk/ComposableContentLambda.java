/*
 * Composable content callback that renders one of two screens for a ScreenViewModel, picking the
 * screen by a fixed mode and passing the Composer and adjusted change flags to that screen's
 * function.
 */
package com.norterio.drivosdk;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;

public final class ComposableContentLambda implements ComposableContent {
    public final int $$changedFlags;
    public final ScreenViewModel $viewModel;
    /**
     * Zero selects the notification transaction content; every other value selects the dashboard.
     */
    public final int mode;

    public ComposableContentLambda(ScreenViewModel viewModel, int changedFlags, int mode) {
        this.mode = mode;
        this.$viewModel = viewModel;
        this.$$changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        Composer composerHandle = (Composer) composer;
        Integer changedValue = (Integer) changed;
        switch (this.mode) {
            case 0:
                changedValue.getClass();
                // ORs 1 into the flags captured at construction, so 6 becomes 7, then normalizes
                // them with updateChangedFlags; the changed argument plays no part in the flags.
                int flags = RecomposeScopeImplKt.updateChangedFlags(this.$$changedFlags | 1);
                SdkScreens.NotificationTransactionContent(this.$viewModel, composerHandle, flags);
                return Unit.INSTANCE;
            default:
                changedValue.intValue();
                SdkScreens.DashboardContent(this.$viewModel, composerHandle, RecomposeScopeImplKt.updateChangedFlags(this.$$changedFlags | 1));
                return Unit.INSTANCE;
        }
    }
}
