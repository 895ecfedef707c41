package com.norterio.drivosdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Lifecycle callbacks that only act on activity resumes: each resume runs the given callback.
 * All other lifecycle events are ignored apart from their argument checks.
 */
public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    public final CoroutineScopeHolder resumeCallback;

    public ActivityLifecycleListener(CoroutineScopeHolder resumeCallback) {
        this.resumeCallback = resumeCallback;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        lK.requireParam(activity, "activity");
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        lK.requireParam(activity, "activity");
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        lK.requireParam(activity, "activity");
        resumeCallback.run();
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        lK.requireParam(activity, "activity");
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        lK.requireParam(activity, "activity");
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        lK.requireParam(activity, "activity");
        lK.requireParam(outState, "outState");
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        lK.requireParam(activity, "activity");
    }
}
