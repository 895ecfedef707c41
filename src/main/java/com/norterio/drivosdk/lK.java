package com.norterio.drivosdk;

import android.content.Intent;

/** A response of a sign-in activity: its state and the intent that returns it. */
public abstract class lK {
    public abstract String getState();

    public abstract Intent getResultIntent();
}
