/*
 * Adapts Android's activity lifecycle callbacks to one action: on each activity resume, run() is
 * called on the held CoroutineScopeHolder. The framework delivers these callbacks on the main
 * thread, so run() is invoked there.
 */
package com.norterio.drivosdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

/**
 * Lifecycle callbacks that only act on activity resumes: each resume runs the given callback.
 * All other lifecycle events are ignored apart from their argument checks.
 */
public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * The object whose run() is invoked on every resume. It is fixed at construction, and the same
     * instance serves all activities.
     */
    public final CoroutineScopeHolder resumeCallback;

    public ActivityLifecycleListener(CoroutineScopeHolder resumeCallback) {
        this.resumeCallback = resumeCallback;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Kotlin's parameter check throws if the framework ever passes a null activity. Every
        // other callback guards the same way and then returns.
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // No check is made of which activity resumed, so run() fires once for every resume of any
        // activity.
        resumeCallback.run();
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(outState, "outState");
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }
}
