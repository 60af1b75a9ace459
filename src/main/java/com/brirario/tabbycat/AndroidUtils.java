/*
 * Runtime permission helper for Android M and later. A caller checks a permission. If it is
 * missing, the system is asked for it and a callback is stored under the request's code. The
 * activity must pass its results to onRequestPermissionsResult, which splits them into granted and
 * denied lists and hands them to the stored callback once. Below M every permission counts as
 * granted and nothing is asked. Request codes come from one shared counter that starts at 2000,
 * and init must store the activity before runWithPermissionsAsync is used.
 */
package com.brirario.tabbycat;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class AndroidUtils {

    private static final String TAG = "AndroidUtils";
    /**
     * Set by init. runWithPermissionsAsync is the only member here that uses it.
     */
    private static Activity activity;

    public static void init(Activity activity) {
        AndroidUtils.activity = activity;
    }
    /**
     * Maps a request code to the callback waiting for its result. A second request under the same
     * code replaces the earlier callback, and the entry is removed when the result arrives.
     */
    private static Map<Integer, PermissionCallback> permissionCallbacks = new ConcurrentHashMap<Integer, PermissionCallback>();

    public interface PermissionCallback {
        void permissionsGranted(String[] permissions);
        void permissionsDenied(String[] permissions);
    }

    /**
     * Endless counter handing out 2000, 2001, 2002 and so on. hasNext is always true and remove
     * does nothing.
     */
    public static Iterator<Integer> requestCodes = new Iterator<Integer>() {
        private int i = 2000;
        @Override
        public boolean hasNext() {
            return true;
        }

        @Override
        public Integer next() {
            return i++;
        }

        @Override
        public void remove() {
        }
    };


    /**
     * If the permission is already held or the device is below M, the task runs at once on the
     * calling thread. Otherwise it runs from the grant callback when the result comes in, and a
     * denial drops it without notice.
     */
    public static void runWithPermissionsAsync(final Runnable task, String permission) {
        int requestCode = requestCodes.next();
        boolean permitted = checkPermission(activity, permission, requestCode, new PermissionCallback() {
            @Override
            public void permissionsGranted(String[] permissions) {
                task.run();
            }

            @Override
            public void permissionsDenied(String[] permissions) {
            }
        });

        if (permitted) {
            task.run();
        }
    }

    /**
     * Returns true at once below M or when the permission is already held. Only a missing
     * permission makes the call block for the user's answer.
     */
    public static boolean checkPermissionBlocking(Activity context, String permission, int requestCode) {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                hasPermission = requestPermissionsBlocking(context, new String[] {permission}, requestCode);
            }
        }
        return hasPermission;
    }

    /**
     * Draws a fresh code from the shared counter for each call.
     */
    public static boolean checkPermissionBlocking(Activity context, String permission) {
        return checkPermissionBlocking(context, permission, requestCodes.next());
    }

    /**
     * Returns true only when the permission is held or the device is below M. A false result with
     * a non-null callback means a request has started and the answer will come through the
     * callback. With a null callback the method only checks.
     */
    public static boolean checkPermission(Activity context, String permission, int requestCode, PermissionCallback callback) {
        boolean hasPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (callback != null) {
                    requestPermissions(context, new String[] {permission}, requestCode, callback);
                }
            } else {
                hasPermission = true;
            }
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    public static boolean checkPermission(Activity context, String permission) {
        // A code of -1 with no callback checks without ever asking the user.
        return checkPermission(context, permission, -1, null);
    }

    /**
     * The responded flag doubles as the monitor. The while loop covers spurious wakeups and an
     * answer that arrives before wait, because the flag is already true then. An interrupt is only
     * logged and waiting goes on, so the method returns only after an answer.
     */
    public static boolean requestPermissionsBlocking(Activity context, String[] permissions, final int requestCode) {
        final AtomicBoolean responded = new AtomicBoolean(false);
        final AtomicBoolean granted = new AtomicBoolean(false);

        PermissionCallback callback = new PermissionCallback() {
            @Override
            public void permissionsGranted(String[] permissions) {
                synchronized (responded) {
                    responded.set(true);
                    granted.set(true);
                    responded.notify();
                }
            }

            @Override
            public void permissionsDenied(String[] permissions) {
                synchronized (responded) {
                    responded.set(true);
                    responded.notify();
                }
            }
        };

        // The request goes out before the monitor is taken. An answer that comes first has already
        // set the flag, so the loop below ends at once.
        requestPermissions(context, permissions, requestCode, callback);

        synchronized (responded) {

            while (!responded.get()) {
                try {
                    responded.wait();
                } catch (InterruptedException e) {
                    Log.v(TAG, "Interrupted", e);
                }
            }
        }

        return granted.get();
    }

    public static void requestPermissions(Activity context, String[] permissions, int requestCode, PermissionCallback callback) {
        ActivityCompat.requestPermissions(context, permissions, requestCode);
        if (callback != null) {
            permissionCallbacks.put(requestCode, callback);
        }
    }

    private static void onPermissionEvent(int requestCode, String[] permissionsGranted, String[] permissionDenied) {
        Log.d(TAG, String.format("On permission event with requestCode: %d, permissions granted: %s and permissions denied %s.", requestCode, Arrays.asList(permissionsGranted), Arrays.asList(permissionDenied)));
        // The entry is removed, so each callback fires at most once per code. A multi-permission
        // result can call both permissionsGranted and permissionsDenied. If both lists are empty
        // (the request was cancelled), permissionsDenied is called with none.
        PermissionCallback callback = permissionCallbacks.remove(requestCode);
        if (callback != null) {
            if (permissionsGranted.length > 0) {
                callback.permissionsGranted(permissionsGranted);
            }
            if (permissionDenied.length > 0 || permissionsGranted.length == 0) {
                callback.permissionsDenied(permissionDenied);
            }
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for codes with no stored callback are ignored, such as requests made with a null
        // callback.
        if (isRequestRegistered(requestCode)) {
            List<String> permissionsDenied = new ArrayList<String>(permissions.length);
            List<String> permissionsGranted = new ArrayList<String>(permissions.length);

            for (int i = 0; i < permissions.length; i++) {
                // grantResults is read in step with permissions. For example, [A, B] with
                // [GRANTED, DENIED] gives granted [A] and denied [B].
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted.add(permissions[i]);
                } else {
                    permissionsDenied.add(permissions[i]);
                }
            }

            onPermissionEvent(requestCode, permissionsGranted.toArray(new String[0]), permissionsDenied.toArray(new String[0]));
        }
    }

    /**
     * True while a callback is still waiting for a result under this code.
     */
    public static boolean isRequestRegistered(int requestCode) {
        return permissionCallbacks.containsKey(requestCode);
    }
}
