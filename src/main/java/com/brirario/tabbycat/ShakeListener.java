/*
 * Runs as a bound Service that listens to the accelerometer, recognizes a sustained shake and
 * hands it to an OnShakeListener. onCreate installs GameActivityOnShakeListener and registers for
 * sensor updates, and onDestroy unregisters. A shake needs at least six readings whose summed axis
 * change exceeds 10, each under 200 ms after the last, with the sequence spanning more than 3 s
 * and less than 5 s. When no GameActivity instance exists, the handler marks a pending event and
 * launches the app, and checkPendingEvents replays it.
 */
package com.brirario.tabbycat;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

public class ShakeListener extends Service implements SensorEventListener {

    /**
     * Durations are milliseconds compared against System.currentTimeMillis.
     */
    private static final int MAX_PAUSE_BETWEEN_DIRECTION_CHANGE = 200;
    private static final int MIN_FORCE = 10;
    private static final int MIN_DIRECTION_CHANGE = 6;
    private static final int MIN_TOTAL_DURATION_OF_SHAKE = 3000;
    private static final int MAX_TOTAL_DURATION_OF_SHAKE = 5000;

    private long mLastDirectionChangeTime;
    private long mFirstDirectionChangeTime = 0;

    private int mDirectionChangeCount = 0;

    private OnShakeListener mShakeListener;

    private float lastX = 0.0f, lastY = 0.0f, lastZ = 0.0f;

    private static final String TAG = "ShakeListener";

    /**
     * Set directly by GameActivityOnShakeListener when it had to launch the app, and cleared by
     * checkPendingEvents.
     */
    private boolean hasPendingShakeEvent = false;

    private SensorManager sensorManager;

    public void setOnShakeListener (OnShakeListener listener) {
        mShakeListener = listener;
    }

    /**
     * Replays at most one missed shake. The cooldown is reset first so that a replay soon after
     * the original shake is not dropped by the 1500 ms limit.
     */
    public void checkPendingEvents () {
        Log.e(TAG, "Checking pending events " + hasPendingShakeEvent + "," + Boolean.toString(mShakeListener == null));
        if (hasPendingShakeEvent) {
            hasPendingShakeEvent = false;
            if (mShakeListener != null) {
                mShakeListener.resetHandleCooldown();
                mShakeListener.onShake();
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Compares the summed axes with the last counted reading, so opposite changes cancel: x up
        // 6 and y down 6 gives 0. Readings at or below 10 are ignored without resetting the
        // sequence.
        float totalMovement = Math.abs(x + y + z - lastX - lastY - lastZ);
        if(totalMovement > MIN_FORCE){

            //get the change of the direction in the time.
            long currentTime = System.currentTimeMillis();

            // The first strong reading after a reset sets both times to now, so its gap is 0 and
            // it counts as change one.
            if (mFirstDirectionChangeTime == 0) {
                mFirstDirectionChangeTime = currentTime;
                mLastDirectionChangeTime = currentTime;
            }

            long lastChangeWasAgo = currentTime - mLastDirectionChangeTime;

            //if there is some more directionchange in the timeframe.
            if(lastChangeWasAgo < MAX_PAUSE_BETWEEN_DIRECTION_CHANGE){

                //set the current time
                mLastDirectionChangeTime = currentTime;
                mDirectionChangeCount++;

                //set the x,y,z values to the values of the shake for the next round
                lastX = x;
                lastY = y;
                lastZ = z;

                // Example: with changes every 150 ms, the sixth comes at 750 ms, too early, so
                // counting continues. The event fires at the 22nd change, 3150 ms, the first past
                // 3000.
                if (mDirectionChangeCount >= MIN_DIRECTION_CHANGE) {

                    //check if the total time was in the timeframe.
                    long totalDuration = currentTime - mFirstDirectionChangeTime;
                    if (totalDuration > MIN_TOTAL_DURATION_OF_SHAKE && totalDuration < MAX_TOTAL_DURATION_OF_SHAKE) {
                        mShakeListener.onShake();
                        // Resetting makes the next shake start a fresh sequence.
                        resetShakeParameters();
                    }
                }

            }
            else {
                // A pause of 200 ms or more drops the sequence; this reading is not counted, and
                // the next strong one starts over against zeroed axes.
                resetShakeParameters();
            }
        }
    }

    private void resetShakeParameters() {
        mFirstDirectionChangeTime = 0;
        mDirectionChangeCount = 0;
        mLastDirectionChangeTime = 0;
        lastX = 0.0f;
        lastY = 0.0f;
        lastZ = 0.0f;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        /* do nothing */
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");

        // The default handler is installed before registering, so a listener is present when the
        // first reading arrives.
        mShakeListener = new GameActivityOnShakeListener ( this );
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        sensorManager.unregisterListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        // Each bind returns a new binder whose getService gives this running instance, so clients
        // can call setOnShakeListener or checkPendingEvents.
        return new ShakeListenerBinder();
    }

    public interface OnShakeListener {
        public void onShake ();

        public void resetHandleCooldown ();
    }

    /**
     * Ignores shakes while the lock screen is up or within 1500 ms of the last handled one.
     * Otherwise it launches the app when no GameActivity instance exists, or vibrates and forwards
     * the shake to native code.
     */
    static class GameActivityOnShakeListener implements OnShakeListener {

        private static final int VIBRATION_DURATION = 500;
        private static final String TAG = "GameActivityOnShakeListener";

        private long lastHandled = 0;
        private ShakeListener service;

        public void resetHandleCooldown () {
            lastHandled = 0;
        }

        public GameActivityOnShakeListener (ShakeListener service) {
            this.service = service;
        }

        private boolean isDeviceLocked() {

            KeyguardManager kgMgr =
                    (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);
            return kgMgr.inKeyguardRestrictedInputMode();
        }

        public void onShake () {
            if (isDeviceLocked()) {
                Log.i(TAG, "Device is locked. Ignoring shake event.");
                return;
            }

            long curTime = System.currentTimeMillis ();

            // Example: a shake handled at 10000 ms causes one at 11000 ms to be dropped, while one
            // at 11500 ms passes. lastHandled starts at 0, so the first shake clears the cooldown.
            if (curTime - lastHandled < 1500) {
                Log.i("GameActivity", "Shake cooldown");
                return;
            }

            // Set before either branch, so a shake that only launches the app still starts the
            // cooldown.
            lastHandled = curTime;
            
            if (GameActivity.I == null) {
                Log.i("OnShakeListener", "GameActivity is null");
                service.hasPendingShakeEvent = true;

                // The launch intent is null when that package has no launcher entry; then only a
                // warning is logged, and the pending flag stays set.
                Intent launchIntent = service.getPackageManager()
                        .getLaunchIntentForPackage("com.brirario.bendostum");

                if (launchIntent == null) {
                    Log.w(TAG, "Intent is null!");
                }

                else {
                    service.startActivity(launchIntent);
                }
                    

            }

            else {
                try {
                    // Vibration is optional: a missing vibrator is skipped, and a
                    // SecurityException is only logged.
                    Vibrator vb = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vb != null)
                        vb.vibrate (VIBRATION_DURATION);
                }

                catch (SecurityException exc) {
                    Log.w(TAG, "Can't vibrate." , exc);
                }


                GameActivity activity = GameActivity.I;
                
                // Restarts the activity's own intent to bring it forward only when it is inactive
                // and asks for that.
                if (!activity.isActive() && activity.getBringToFrontOnShake()) {
                    activity.startActivity(activity.getIntent());
                }


                activity.postAsyncEvent(new AsyncEvent() {
                    @Override
                    public void handleAsync() {
                        GameActivity.haxeOnShake();
                    }
                });

            }
        }
    }

    public class ShakeListenerBinder extends Binder {
        public ShakeListener getService () {
            return ShakeListener.this;
        }
    }
}
