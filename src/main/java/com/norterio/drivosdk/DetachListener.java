/*
 * One-shot detach watcher. Attach events are ignored, and on detach it unregisters itself from the
 * stored view and then calls the handler's onDetached.
 */
package com.norterio.drivosdk;

import android.view.View;

public final class DetachListener implements View.OnAttachStateChangeListener {
    public final View view;
    public final DetachHandler callback;

    public DetachListener(View view, DetachHandler callback) {
        this.view = view;
        this.callback = callback;
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public void onViewAttachedToWindow(View view) {
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public void onViewDetachedFromWindow(View view) {
        // Removal comes first, so a later reattach and detach never fires onDetached again.
        this.view.removeOnAttachStateChangeListener(this);
        this.callback.onDetached();
    }
}
