/*
 * Interface of three no-argument callbacks for reset, start and stop events.
 */
package com.norterio.drivosdk;

public interface BleCallbacks
{
    void onReset();
    
    void onStart();
    
    void onStop();
}
