/*
 * Exercises GameActivity's device-facing entry points on a Robolectric MainActivity. The areas
 * covered are device facts and window colours, permission requests and how AndroidUtils routes
 * their results, LocationService's life cycle, the MapsActivity pick and view flows, the install
 * source, and crash reporting. settle runs pending main-looper work, which many calls here need
 * before their effect shows. LocationService keeps a static instance, so each location test first
 * clears it by reflection.
 */
package com.brirario.tabbycat;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.location.LocationManager.PASSIVE_PROVIDER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;

import com.brirario.bendostum.MainActivity;
import com.brirario.bendostum.R;
import com.crashlytics.android.Crashlytics;
import com.facebook.AppLinkData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class DeviceTest extends GameCase
{
    @Test
    public void deviceFacts()
    {
        assertEquals("08F2C1E0A9B3D4C5", GameActivity.getDeviceId_2());
        assertEquals("en", GameActivity.getDefaultLanguage());
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        assertArrayEquals(new float[] {dm.xdpi, dm.ydpi}, new float[] {GameActivity.getDPI(0), GameActivity.getDPI(1)}, 0);
        assertTrue(GameActivity.getTotalRAM() > 0);
        assertEquals(Build.VERSION.RELEASE, GameActivity.getOsVersion());
        assertEquals(Build.MODEL, GameActivity.getDeviceModel());
        assertEquals(35, activity.getVersion());
        assertTrue(GameActivity.hasPreserveContext());
        GameActivity.setStatusBarColor(0xff112233);
        GameActivity.setNavigationBarColor(0xff445566);
        GameActivity.vibrate(40);
        // Colours and vibration take effect only once queued main-looper work runs, hence the
        // settle before checking them.
        settle(0);
        assertEquals(0xff112233, activity.getWindow().getStatusBarColor());
        assertEquals(0xff445566, activity.getWindow().getNavigationBarColor());
        assertEquals(40, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertFalse(GameActivity.isTablet());
        // Adding the sw600dp qualifier makes the same device count as a tablet.
        RuntimeEnvironment.setQualifiers("+sw600dp");
        assertTrue(GameActivity.isTablet());
    }

    @Test
    public void permissions() throws Exception
    {
        final List<String> ran = new ArrayList<>();
        ShadowActivity sa = shadowOf(activity);
        String[] camera = {Manifest.permission.CAMERA};
        AndroidUtils.runWithPermissionsAsync(() -> ran.add("denied"), camera[0]);
        ShadowActivity.PermissionsRequest asked = sa.getLastRequestedPermission();
        // Request codes start at 2000 and go up by one per request, as the next request shows.
        assertTrue(asked.requestCode >= 2000);
        assertArrayEquals(camera, asked.requestedPermissions);
        // A denial drops the action, so "denied" is never added.
        activity.onRequestPermissionsResult(asked.requestCode, camera, new int[] {PERMISSION_DENIED});
        AndroidUtils.runWithPermissionsAsync(() -> ran.add("granted"), camera[0]);
        int code = sa.getLastRequestedPermission().requestCode;
        assertEquals(asked.requestCode + 1, code);
        // Two grants for the same code and one for an unknown code together run the granted action
        // exactly once.
        for (int c : new int[] {code, code, 12345})
            activity.onRequestPermissionsResult(c, camera, new int[] {PERMISSION_GRANTED});
        assertEquals(List.of("granted"), ran);

        ShadowActivity.PermissionsRequest before = sa.getLastRequestedPermission();
        assertFalse(AndroidUtils.checkPermission(activity, Manifest.permission.VIBRATE));
        shadowOf(app).grantPermissions(camera);
        // With the permission already held, the action runs at once and no new request is made.
        AndroidUtils.runWithPermissionsAsync(() -> ran.add("held"), camera[0]);
        assertEquals(List.of("granted", "held"), ran);
        assertEquals(before, sa.getLastRequestedPermission());

        AndroidUtils.PermissionCallback told = new AndroidUtils.PermissionCallback()
        {
            public void permissionsGranted(String[] p) { ran.add("granted " + String.join(",", p)); }
            public void permissionsDenied(String[] p) { ran.add("denied " + String.join(",", p)); }
        };
        AndroidUtils.requestPermissions(activity, new String[] {"a", "b"}, 42, told);
        // Results are split per permission: a is granted and b is denied, and each goes to its own
        // callback method.
        activity.onRequestPermissionsResult(42, new String[] {"a", "b"}, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
        AndroidUtils.requestPermissions(activity, new String[] {"c"}, 43, told);
        activity.onRequestPermissionsResult(43, new String[0], new int[0]); // the dialog was dismissed
        // The dismissed request reached permissionsDenied with an empty array, which joins to an
        // empty string.
        assertEquals(List.of("granted", "held", "granted a", "denied b", "denied "), ran);

        final AtomicBoolean got = new AtomicBoolean();
        before = sa.getLastRequestedPermission();
        // checkPermissionBlocking waits on its own thread. The test keeps settling the main
        // looper, for up to five seconds, until the request it makes appears, and then answers
        // that request.
        Thread t = new Thread(() -> got.set(AndroidUtils.checkPermissionBlocking(activity, Manifest.permission.VIBRATE)));
        t.start();
        long end = System.currentTimeMillis() + 5000;
        while (sa.getLastRequestedPermission() == before && System.currentTimeMillis() < end)
            settle(10);
        ShadowActivity.PermissionsRequest blocking = sa.getLastRequestedPermission();
        activity.onRequestPermissionsResult(blocking.requestCode, blocking.requestedPermissions, new int[] {PERMISSION_GRANTED});
        t.join(5000);
        assertTrue(got.get());
    }

    private LocationManager lm;
    private ShadowActivity.IntentForResult started;
    private GoogleMap map;

    private static Location at(double lat, double lng, float acc)
    {
        Location l = new Location(GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(acc);
        return l;
    }

    /** A service of this test's activity: the static one outlives the activity of an earlier test. */
    private LocationService freshService() throws Exception
    {
        Field instance = LocationService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return LocationService.getLocationService();
    }

    @Test
    public void locationAsksThenReportsLastKnownThenUpdates() throws Exception
    {
        freshService();
        // The last known fix is set before start, so it is the first thing the engine hears once
        // the permission is granted.
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, at(41, 29, 3));
        LocationService.start();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // Answering through the activity's result callback, not only the shadow grant, is what
        // lets start continue.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PERMISSION_GRANTED});
        assertEquals("nativeOnLocationUpdate(41, 29, 3.402823466e+38)", await("nativeOnLocationUpdate"));
        shadowOf(lm).simulateLocation(at(41.5, 29.5, 5));
        assertEquals("nativeOnLocationUpdate(41.5, 29.5, 5)", await("nativeOnLocationUpdate"));
        assertEquals(41.5, LocationService.getLocation().getLatitude(), 0);
        LocationService.stop();
    }

    @Test
    public void locationStopsRestartsSuspendsAndSwitchesProvider() throws Exception
    {
        LocationService service = freshService();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationService.start();
        settle(0);
        assertTrue(service.isRunning() && GPS_PROVIDER.equals(service.getProvider()));
        LocationService.stop();
        shadowOf(lm).simulateLocation(at(1, 2, 5));
        settle(100);
        assertNull(take("nativeOnLocationUpdate"));
        // restart runs on the GL thread and reports the last known fix at once, here the fix at
        // (1, 2) simulated while stopped.
        onGL(LocationService::restart);
        assertEquals("nativeOnLocationUpdate(1, 2, 3.402823466e+38)", await("nativeOnLocationUpdate"));
        shadowOf(lm).simulateLocation(at(3, 4, 5));
        assertEquals("nativeOnLocationUpdate(3, 4, 5)", await("nativeOnLocationUpdate"));
        String last = "nativeOnLocationUpdate(3, 4, 3.402823466e+38)";

        // Stopping the activity suspends the service. Starting it again resumes updates and first
        // reports the last fix.
        controller.pause().stop();
        assertTrue(service.isSuspended() && !service.isRunning());
        controller.start();
        assertEquals(last, await("nativeOnLocationUpdate"));
        assertTrue(service.isRunning() && !service.isSuspended());

        // With GPS disabled and network enabled, the service switches provider on its own.
        shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
        settle(0);
        assertEquals(NETWORK_PROVIDER, service.getProvider());

        LocationService.stop();
        shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(PASSIVE_PROVIDER, false);
        // With no provider enabled, start leaves the service stopped and reports nothing.
        LocationService.start();
        settle(100);
        assertFalse(service.isRunning());
        assertNull(take("nativeOnLocationUpdate"));
    }

    /** Opens the map as the engine does, and builds the activity from the recorded start. */
    private MapsActivity openMap(String action)
    {
        // The engine opens the map for a result with request code 700. The activity is then built
        // from the recorded intent, and the map is captured from the fragment's async callback.
        MapsHelper.startMapsActivity(action, 41, 29, "Home");
        settle(0);
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(700, started.requestCode);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, started.intent).setup().get();
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        settle(0);
        return maps;
    }

    @Test
    public void mapsPickMovesTheMarkerAndReturnsThePoint()
    {
        MapsActivity maps = openMap(MapsActivity.ACTION_PICK_LOCATION);
        View v = maps.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // A long press 256 pixels right of centre puts the single marker at longitude 29 + 360 /
        // 2^17, about 29.0027466, with the latitude unchanged.
        v.performLongClick(v.getWidth() / 2f + 256, v.getHeight() / 2f);
        assertEquals(1, map.getMarkers().size());
        assertEquals(new LatLng(41, 29 + 360.0 / (1 << 17)), map.getMarkers().get(0).getPosition());
        maps.findViewById(R.id.fab).performClick();
        shadowOf(activity).receiveResult(started.intent, shadowOf(maps).getResultCode(), shadowOf(maps).getResultIntent());
        String[] picked = awaitCall("haxeOnPlacePicked");
        // That longitude reaches the engine rounded to eight decimals, 29.00274658, and on the GL
        // thread.
        assertEquals("haxeOnPlacePicked(41, 29.00274658)", picked[0]);
        assertTrue(picked[1].startsWith("GLThread"));
    }

    @Test
    public void mapsViewShowsTheLabelAndBackCancels()
    {
        MapsActivity maps = openMap(MapsActivity.ACTION_VIEW_PLACE);
        Marker marker = map.getMarkers().get(0);
        // In view mode, the marker carries the label with its info window open, and the confirm
        // button is hidden.
        assertTrue("Home".equals(marker.getTitle()) && marker.isInfoWindowShown());
        assertEquals(View.INVISIBLE, maps.findViewById(R.id.fab).getVisibility());
        maps.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(maps).getResultCode());
        // A cancelled result brings no call to the engine.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        settle(200);
        assertNull(take("haxeOnPlacePicked"));
    }

    @Test
    public void installSource() throws Exception
    {
        // Nothing is stored before the referrer broadcast, so the source is null.
        assertNull(GameActivity.getInstallSource());
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));
        settle(0);
        assertEquals("utm_source=ads", GameActivity.getInstallSource());
        // A deferred app link is returned as the install source in place of the referrer once a
        // new MainActivity has fetched it. The test polls up to five seconds for that.
        AppLinkData.setDeferredAppLink(Uri.parse("bendostum://invite/7"));
        try
        {
            Robolectric.buildActivity(MainActivity.class).setup();
            long end = System.currentTimeMillis() + 5000;
            while (!"bendostum://invite/7".equals(GameActivity.getInstallSource()) && System.currentTimeMillis() < end)
                settle(10);
            assertEquals("bendostum://invite/7", GameActivity.getInstallSource());
        }
        finally
        {
            // Cleared so that later tests start without the deferred link.
            AppLinkData.setDeferredAppLink(null);
        }
    }

    @Test
    public void crashReport()
    {
        GameActivity.throwException("Boom", "|->Main.mow:10\n|Main.hx|Main|10\nKeys.hx|Keys|x\nshort|line");
        settle(0);
        Throwable t = Crashlytics.getLastException();
        assertEquals("Boom", t.getMessage());
        assertArrayEquals(new StackTraceElement[] {new StackTraceElement("Main", "Main", "Main.hx", 10),
            new StackTraceElement("Keys", "Keys", "Keys.hx", 0)}, t.getStackTrace());
        // A crash also pauses the activity and shows an ERROR dialog with an OK button.
        assertTrue(activity.paused);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("ERROR", shadowOf(d).getTitle());
        assertEquals("OK", d.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        // While crashAlreadyCaught is set, a second crash is ignored: there is no new report and
        // no new dialog.
        GameActivity.throwException("Again", "");
        settle(0);
        assertEquals(t, Crashlytics.getLastException());
        assertEquals(d, ShadowAlertDialog.getLatestDialog());
        Locale.setDefault(new Locale("tr", "TR")); // Robolectric restores it after the test
        // Reset so the next crash is handled again. Under the Turkish locale, the title and the
        // button come out localised.
        GameActivity.crashAlreadyCaught = false;
        GameActivity.throwException("Hata", null);
        settle(0);
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("HATA", shadowOf(d).getTitle());
        assertEquals("Tamam", d.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
    }
}
