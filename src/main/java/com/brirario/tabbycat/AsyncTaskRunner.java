/*
 * Background task that passes a native pointer to ConcurrencyUtils.haxeRun on an AsyncTask worker
 * thread. ConcurrencyUtils.postNewAsyncTask creates and starts one per call.
 */
package com.brirario.tabbycat;

import android.os.AsyncTask;
import android.util.Log;

class AsyncTaskRunner extends AsyncTask<Void, Void, Void> {
    private long nativePtr;

    public AsyncTaskRunner(long nativePtr) {
        this.nativePtr = nativePtr;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.i(ConcurrencyUtils.TAG, "Running asynchronous." + nativePtr);
        ConcurrencyUtils.haxeRun(nativePtr);
        return null;
    }
}
