/*
 * Follows the engine loop from outside. It covers posted async events, the ConcurrencyUtils
 * threads, touch batching per frame, activity life-cycle callbacks, the back key, moving and
 * restarting the app, and the splash, loading and toast UI. Each check reads the engine calls
 * recorded by GameCase, and where it matters the name of the thread each call came on. onGL runs a
 * step on the GL thread, and settle runs pending main-looper work.
 */
package com.brirario.tabbycat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.brirario.bendostum.MainActivity;
import com.facebook.Session;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

public class EngineLoopTest extends GameCase
{
    private void touch(int action, float x, float y)
    {
        // Builds a one-pointer event at (x, y) and sends it through dispatchTouchEvent, the way a
        // real touch arrives.
        activity.gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A second finger at (x, y) goes down or up while the first stays at (12, 22). */
    private void secondFinger(int action, float x, float y)
    {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 12;
        at[0].y = 22;
        at[1].x = x;
        at[1].y = y;
        // Pointer index 1 goes into the action's index bits, so the event concerns the second
        // finger, which has pointer id 1.
        activity.gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
            2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void asyncEventsRunOnTheGlThreadOrAtOnceWhilePaused()
    {
        activity.postAsyncEvent(() -> GameActivity.haxeOnKeyboard(7, 7));
        assertTrue(awaitCall("haxeOnKeyboard(7, 7)")[1].startsWith("GLThread"));
        controller.pause(); // no frames: only processBackground can run the next one
        settle(50);
        GameActivity.throwException("Error", "Main.hx|Main|10");
        activity.postAsyncEvent(() -> GameActivity.haxeOnKeyboard(8, 8));
        // While paused, postAsyncEvent runs the event at once on the posting thread, here the
        // test's own thread.
        assertEquals(Thread.currentThread().getName(), take("haxeOnKeyboard(8, 8)")[1]);
    }

    @Test
    public void concurrencyUtilsRunsTasksOnTheirThreads()
    {
        ConcurrencyUtils.postNewAsyncTask(11);
        // postNewAsyncTask runs on an AsyncTask thread. runOnUiThread runs on the main thread the
        // test uses, even when called from the GL thread. runOnGLThread runs on the GL thread.
        assertTrue(awaitCall("haxeRun(11)")[1].startsWith("AsyncTask"));
        activity.postAsyncEvent(() -> ConcurrencyUtils.runOnUiThread(12));
        assertEquals(Thread.currentThread().getName(), awaitCall("haxeRun(12)")[1]);
        ConcurrencyUtils.runOnGLThread(13);
        assertTrue(awaitCall("haxeRun(13)")[1].startsWith("GLThread"));
    }

    @Test
    public void touchesReachTheEngineAtMost16AFrame()
    {
        touch(MotionEvent.ACTION_DOWN, 10, 20);
        touch(MotionEvent.ACTION_MOVE, 11.5f, 21);
        touch(MotionEvent.ACTION_UP, 12, 22);
        secondFinger(MotionEvent.ACTION_POINTER_DOWN, 1, 2);
        secondFinger(MotionEvent.ACTION_POINTER_UP, 3, 4);
        // A cancel is reported as an up at its own position. Second-finger events carry the second
        // finger's coordinates.
        touch(MotionEvent.ACTION_CANCEL, 5, 6);
        for (String line : new String[] {"Down(10, 20)", "Move(11.5, 21)", "Up(12, 22)", "Down(1, 2)", "Up(3, 4)", "Up(5, 6)"})
            assertEquals("haxeOnPointer" + line, await("haxeOnPointer"));

        controller.pause(); // no frames while 20 moves are queued
        settle(50);
        // The first frame posts the marker, which runs first in the second.
        activity.postAsyncEvent(() -> activity.postAsyncEvent(() -> GameActivity.haxeOnKeyboard(0, 0)));
        for (int i = 0; i < 20; i++)
            touch(MotionEvent.ACTION_MOVE, i, 0);
        controller.resume();
        await("haxeOnPointerMove(19, 0)");
        List<String> told = told();
        int marker = told.indexOf("haxeOnKeyboard(0, 0)");
        // With 16 touches per frame, moves 0 to 15 go out in the first frame. The marker runs
        // first in the second frame, and move 16 comes straight after it.
        assertTrue(told.indexOf("haxeOnPointerMove(15, 0)") < marker);
        assertEquals("haxeOnPointerMove(16, 0)", told.get(marker + 1));
    }

    @Test
    public void pauseResumeAndResultsReachKeyboardSoundAndEngine() throws Exception
    {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        GameActivity.setKeyboard(true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("song"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer music = new MediaPlayer();
        music.setDataSource("song");
        music.prepare();
        music.start();
        Sound.mediaPlayer = music;
        // Drains the start-up resume so that the await below matches the call from this resume.
        take("haxeOnResume()");
        controller.pause();
        // Pausing hides the soft keyboard and pauses the current music, and resuming starts the
        // music again.
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertFalse(music.isPlaying());
        await("haxeOnPause()");
        controller.resume();
        // Cleared after the resume so the shared static no longer holds this test's player. The
        // player itself keeps playing.
        Sound.mediaPlayer = null;
        assertTrue(music.isPlaying());
        await("haxeOnResume()");
        Intent picked = new Intent().putExtra(MapsActivity.EXTRA_RESULT, new LatLng(41, 29));
        activity.onActivityResult(MapsHelper.RC_PICK_PLACE, Activity.RESULT_OK, picked);
        // A pick result carrying the maps request code reaches the engine on the GL thread.
        assertTrue(awaitCall("haxeOnPlacePicked(41, 29)")[1].startsWith("GLThread"));
    }

    @Test
    public void stopSuspendsLocationAndFacebookAndStartBringsThemBack() throws Exception
    {
        Field location = LocationService.class.getDeclaredField("instance");
        location.setAccessible(true);
        // The static instance is cleared so that this activity gets its own service.
        location.set(null, null);
        Session.setActiveSession(new Session(activity));
        LocationService.start(); // asks for the permission
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(app).grantPermissions(asked);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            asked, new int[] {PackageManager.PERMISSION_GRANTED});
        LocationService service = LocationService.getLocationService();
        assertTrue(service.isRunning());
        controller.pause().stop();
        assertTrue(service.isSuspended());
        assertFalse(service.isRunning());
        controller.restart(); // also adds Facebook's callback to the new session
        assertTrue(service.isRunning());
        assertFalse(service.isSuspended());

        controller.stop();
        Facebook.logout(); // closes the session without Facebook's callback on it
        controller.restart().resume();
        // The session was closed without the callback on it, so nothing reaches the engine.
        settle(100);
        assertNull(take("Facebook.haxeOnEvent"));
        Facebook.logout();
        // The session now in place has the callback, so this logout reaches the engine as a CLOSED
        // event.
        assertEquals("Facebook.haxeOnEvent(0, CLOSED)", await("Facebook.haxeOnEvent"));
    }

    @Test
    public void destroyTellsTheEngineUnbindsAndRemovesTheSplash()
    {
        Dialog splash = activity.loadingDialog;
        Bundle saved = new Bundle();
        // Saving state before destroy keeps the Facebook session restorable from the bundle.
        controller.pause().stop().saveInstanceState(saved).destroy();
        assertNotNull(Session.restoreSession(app, null, null, saved));
        await("haxeOnDestroy()");
        // Destroy unbinds exactly one service connection, then dismisses the splash and clears the
        // reference to it.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(splash.isShowing());
        assertNull(activity.loadingDialog);
    }

    @Test
    public void destroyBeforeTheStartGotThereTellsTheEngineNothing()
    {
        // Without appLaunched, destroy does not call haxeOnDestroy.
        activity.appLaunched = false;
        controller.pause().stop().destroy();
        assertNull(take("haxeOnDestroy"));
    }

    @Test
    public void backIsCaughtForTheEngineOrFinishes()
    {
        // While the back button is caught, back goes to the engine and the activity stays. Once
        // released, back finishes the activity.
        GameActivity.catchBackButton(true);
        pressBack();
        await("haxeOnBackPressed()");
        assertFalse(activity.isFinishing());
        GameActivity.catchBackButton(false);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void pressBack()
    {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void moveToBackRestartAndFinish()
    {
        onGL(GameActivity::moveAppToBack);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // restartApp starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this activity.
        activity.restartApp();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
        GameActivity.finishApp(); // under Robolectric killProcess is only recorded
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void splashLoadingDialogAndToast()
    {
        Dialog splash = activity.loadingDialog;
        // Showing the splash while it is already shown keeps the same dialog. Hiding it dismisses
        // and forgets it, and showing it again makes a new one.
        onGL(() -> GameActivity.setLoadingScreen(true));
        assertSame(splash, activity.loadingDialog);
        onGL(() -> GameActivity.setLoadingScreen(false));
        assertFalse(splash.isShowing());
        assertNull(activity.loadingDialog);
        onGL(() -> GameActivity.setLoadingScreen(true));
        assertTrue(activity.loadingDialog.isShowing());

        onGL(() -> GameActivity.showLoadingDialog("Wait"));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Wait", shadowOf(progress).getMessage());
        // A second loading dialog dismisses the first before it shows.
        onGL(() -> GameActivity.showLoadingDialog("Again"));
        assertFalse(progress.isShowing());
        progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        onGL(GameActivity::hideLoadingDialog);
        assertFalse(progress.isShowing());

        onGL(() -> GameActivity.makeToastText("Saved", Toast.LENGTH_LONG));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
