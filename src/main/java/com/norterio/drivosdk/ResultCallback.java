/*
 * Callback that receives a ResultSource and an int code through onResult.
 */
package com.norterio.drivosdk;

public interface ResultCallback {
    void onResult(ResultSource source, int code);
}
