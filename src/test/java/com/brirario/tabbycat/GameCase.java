/*
 * Sets up MainActivity for every test and records each line printed through System.out with the
 * name of the thread that printed it. take removes the first recorded line that matches a prefix,
 * without waiting. awaitCall and await poll take for up to TIMEOUT_MILLIS and run the main looper
 * between tries, and told lists what is left so a failure can show it. The line list is shared by
 * the printing threads and the test thread, so every access locks it.
 */
package com.brirario.tabbycat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;

import com.brirario.bendostum.MainActivity;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Brings MainActivity up as the manifest joins it, with the host's part done as a device would
 * (the shake service created and its binder handed to the bind, a device id), and reads what the
 * engine stand-in prints: each line with the thread that printed it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameCase
{
    /**
     * Public so tests can compare against the id the activity reads.
     */
    public static final String DEVICE_ID = "8f2c1e0a9b3d4c5";
    private static final long TIMEOUT_MILLIS = 5000;
    /**
     * Entries are {line, thread name} in arrival order. The list is static because take and await
     * are static, and it is cleared at the start of every test.
     */
    private static final List<String[]> lines = new ArrayList<>();
    private static PrintStream original;

    protected ActivityController<MainActivity> controller;
    protected GameActivity activity;
    protected Application app;
    protected ShakeListener shakeService;

    @Before
    public void startGame()
    {
        synchronized (lines)
        {
            lines.clear();
        }
        // Kept so restoreOut can put the real stream back after each test.
        original = System.out;
        System.setOut(new PrintStream(original, true)
        {
            @Override
            public void println(String line)
            {
                synchronized (lines)
                {
                    lines.add(new String[] {line, Thread.currentThread().getName()});
                    lines.notifyAll();
                }
                // The line is recorded before it is printed, so a waiter never misses a line that
                // has already appeared on stdout.
                super.println(line);
            }
        });
        // These static fields live across tests; resetting them makes each activity start behave
        // like a first start.
        GameView.I = null;
        GameView.initialized = false;
        GameActivity.crashAlreadyCaught = false;
        app = RuntimeEnvironment.getApplication();
        // The service is created before setup, so the bind the activity makes receives its binder.
        shakeService = Robolectric.buildService(ShakeListener.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, ShakeListener.class), shakeService.onBind(null));
        // Set before setup so the activity reads this id while it starts.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void restoreOut()
    {
        System.setOut(original);
    }

    /** Runs what is posted to the UI thread for a while, so the GL thread gets frames too. */
    protected static void settle(long millis)
    {
        long end = System.currentTimeMillis() + millis;
        // do-while, so settle(0) still idles the looper once and sleeps 10 ms.
        do
        {
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
        while (System.currentTimeMillis() < end);
    }

    /** Makes the call on the GL thread, as the engine does, and runs what it posts to the UI. */
    protected void onGL(Runnable call)
    {
        // The haxeRun(-1) printed after the call marks that the call has finished on that thread;
        // the await waits for it, and settle(0) then runs what the call posted to the UI thread.
        activity.postAsyncEvent(() -> { call.run(); ConcurrencyUtils.haxeRun(-1); });
        await("haxeRun(-1)");
        settle(0);
    }

    /**
     * Waits for the engine to be told a line that starts with prefix, and takes it, so the next
     * call finds the next one. Returns {line, thread}.
     */
    protected static String[] awaitCall(String prefix)
    {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < end)
        {
            // Each round lasts about 10 ms (take, then settle(0)); on a timeout the message lists
            // every line still unread.
            String[] found = take(prefix);
            if (found != null)
                return found;
            settle(0);
        }
        fail("The engine was not told " + prefix + "; it was told " + told());
        return null;
    }

    /** The line that the engine is told next with this prefix. */
    protected static String await(String prefix)
    {
        return awaitCall(prefix)[0];
    }

    /** Takes a line with this prefix if the engine has been told one, else null. */
    protected static String[] take(String prefix)
    {
        synchronized (lines)
        {
            for (String[] line : lines)
            {
                // Lines printed as null are skipped.
                if (line[0] != null && line[0].startsWith(prefix))
                {
                    // Removing during the for-each is allowed only because the method returns
                    // straight away.
                    lines.remove(line);
                    return line;
                }
            }
        }
        return null;
    }

    protected static List<String> told()
    {
        List<String> all = new ArrayList<>();
        synchronized (lines)
        {
            for (String[] line : lines)
                all.add(line[0]);
        }
        return all;
    }
}
