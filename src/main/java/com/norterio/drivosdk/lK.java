package com.norterio.drivosdk;

import android.content.Intent;

import androidx.compose.runtime.EffectsKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;

/**
 * A response of a sign-in activity: its state and the intent that returns it. The compiled screens
 * also call its statics: Kotlin's parameter and equality checks and a composition's coroutine scope.
 */
public abstract class lK {
    public static void requireParam(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static boolean isEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    /** A coroutine scope of the composition, cancelled when it leaves the composition. */
    public static TaskScope newScope(UiComposer composer) {
        return new TaskScope(EffectsKt.createCompositionCoroutineScope(EmptyCoroutineContext.INSTANCE, composer.composer));
    }

    public abstract String getState();

    public abstract Intent getResultIntent();
}
