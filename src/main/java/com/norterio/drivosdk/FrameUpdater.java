package com.norterio.drivosdk;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;

/**
 * onFrameAvailable may arrive on any thread. Posting this Runnable moves updateTexImage onto the
 * handler's thread.
 */
public final class FrameUpdater implements SurfaceTexture.OnFrameAvailableListener, Runnable {
    public static final int[] CONFIG_ATTRIBS = {12352, 4, 12324, 8, 12323, 8, 12322, 8, 12321, 8, 12325, 0, 12327, 12344, 12339, 4, 12344};
    public EGLDisplay display;
    public EGLContext eglContext;
    public EGLSurface eglSurface;
    public SurfaceTexture texture;
    public final Handler handler;
    public final int[] singleInt;

    public FrameUpdater(Handler handler) {
        this.handler = handler;
        this.singleInt = new int[1];
    }

    @Override // android.graphics.SurfaceTexture.OnFrameAvailableListener
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        this.handler.post(this);
    }

    @Override // java.lang.Runnable
    public void run() {
        SurfaceTexture surfaceTexture = this.texture;
        // A null texture makes run a no-op, so frames posted before the texture is set are
        // dropped.
        if (surfaceTexture != null) {
            // A RuntimeException from updateTexImage is discarded. A failed frame is skipped
            // instead of propagating into the handler's looper.
            try {
                surfaceTexture.updateTexImage();
            } catch (RuntimeException ignored) {
            }
        }
    }
}
