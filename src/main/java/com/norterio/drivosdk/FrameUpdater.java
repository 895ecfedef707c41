/*
 * Receives new-frame callbacks from a SurfaceTexture and posts itself to the Handler each time.
 * run then latches the latest frame with updateTexImage on that handler's thread, once texture has
 * been set.
 */
package com.norterio.drivosdk;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;

public final class FrameUpdater implements SurfaceTexture.OnFrameAvailableListener, Runnable {
    /**
     * EGL config attributes: ES 2 renderable, 8-bit RGBA, no depth buffer, no caveat and window
     * surfaces. The list ends with EGL_NONE.
     */
    public static final int[] CONFIG_ATTRIBS = {
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_DEPTH_SIZE, 0,
        EGL14.EGL_CONFIG_CAVEAT, EGL14.EGL_NONE,
        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
        EGL14.EGL_NONE
    };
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
        // The callback can arrive on any thread. Posting moves updateTexImage onto the handler's
        // thread, which must hold the texture's GL context.
        this.handler.post(this);
    }

    @Override // java.lang.Runnable
    public void run() {
        SurfaceTexture surfaceTexture = this.texture;
        if (surfaceTexture != null) {
            try {
                // A RuntimeException from updateTexImage is dropped, so one failed frame update
                // does not crash the handler thread.
                surfaceTexture.updateTexImage();
            } catch (RuntimeException ignored) {
            }
        }
    }
}
