/*
 * Lets native code run a task, given as a pointer, on one of three threads: an AsyncTask worker,
 * the activity's UI thread, or through GameView.I's queueEvent. Each path ends in the native
 * haxeRun with the same pointer. init must store the activity before runOnUiThread is used.
 */
package com.brirario.tabbycat;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;

public class ConcurrencyUtils {

    static final String TAG = "ConcurrencyUtils";
    private static Activity activity;
    private static GLSurfaceView glView;

    private ConcurrencyUtils() {

    }

    public static void init(Activity activity, GLSurfaceView glView) {
        ConcurrencyUtils.activity = activity;
        ConcurrencyUtils.glView = glView;
    }

    public static void postNewAsyncTask(final long nativePtrAddr) {
        Log.i(TAG, "Will be running asynchronous." + nativePtrAddr);
        // Each call needs a new runner because an AsyncTask instance can execute only once.
        new AsyncTaskRunner(nativePtrAddr).execute();
    }

    public static void runOnUiThread(final long nativePtrAddr) {
        Log.i(TAG, "Will be running on ui thread." + nativePtrAddr);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Running on ui thread." + nativePtrAddr);
                haxeRun(nativePtrAddr);
            }
        });
    }

    public static void runOnGLThread(final long nativePtrAddr) {
        Log.i(TAG, "Will be running on GL thread." + nativePtrAddr);
        // Goes through GameView.I rather than the glView stored by init.
        GameView.I.queueEvent(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Running on GLES thread." + nativePtrAddr);
                haxeRun(nativePtrAddr);
            }
        });
    }

    /*
	*  Native method that runs the task behind the given pointer
	*/
    public static native void haxeRun(long nativePtrAddr);
}
