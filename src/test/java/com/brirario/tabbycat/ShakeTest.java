/*
 * Tests the path from accelerometer to engine. startGame registers a shadow accelerometer before
 * the game's shake service starts, then installs a listener the test can call directly. Sensor
 * events cover detection, while direct onShake calls cover the cooldown, a locked screen, bringing
 * a paused game to the front, and launching MainActivity when no game exists. A delivered shake
 * shows as haxeOnShake plus a 500 ms vibration.
 */
package com.brirario.tabbycat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;

import com.brirario.bendostum.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class ShakeTest extends GameCase
{
    /**
     * Created here but only added to the sensor manager in startGame.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ShakeListener.OnShakeListener listener;

    /** The device has an accelerometer before the shake service starts. */
    @Before
    @Override
    public void startGame()
    {
        // The sensor is added before super.startGame so the service finds it when it registers.
        shadowOf(sensors()).addSensor(accelerometer);
        super.startGame();
        // The service's listener, made anew so the test holds it (its own is private).
        shakeService.setOnShakeListener(listener = new ShakeListener.GameActivityOnShakeListener(shakeService));
    }

    private static SensorManager sensors()
    {
        return RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    }

    private static long vibrated()
    {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).getMilliseconds();
    }

    /** Runs the frames for a while and says whether the engine was told of a shake. */
    private static boolean shook()
    {
        // 100 ms of frames lets a pending call arrive before take looks for it.
        settle(100);
        return take("haxeOnShake") != null;
    }

    @Test
    public void shakingTheDeviceReachesTheEngine()
    {
        // Real time: the listener reads System.currentTimeMillis, which the host does not drive.
        // Strong movements about 50 ms apart: the shake comes after 3 s of them, not before (a
        // stall of 200 ms on a busy machine starts the 3 s again, hence the wide bound).
        long start = System.currentTimeMillis();
        for (int i = 0; take("haxeOnShake") == null; i++)
        {
            assertTrue(System.currentTimeMillis() - start < 10000);
            // x alternates between 15 and 0 every 40 ms or so while z holds gravity, so every step
            // is a strong movement.
            float move = i % 2 == 0 ? 15 : 0;
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {move, 0, 9.8f}).build());
            settle(40);
        }
        // The loop only ends on a shake, so this proves the shake needed more than 3 s of
        // movement.
        assertTrue(System.currentTimeMillis() - start > 3000);
        assertEquals(500, vibrated());
    }

    @Test
    public void shakesWithinCooldownOrLockedAreDropped()
    {
        listener.onShake();
        // The second call falls within the cooldown, so only one haxeOnShake arrives.
        listener.onShake();
        assertEquals("haxeOnShake()", await("haxeOnShake"));
        assertFalse(shook());

        // Restricted input mode stands for a locked screen. The cooldown is reset, so only the
        // lock can drop this shake.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        listener.resetHandleCooldown();
        listener.onShake();
        assertFalse(shook());
    }

    @Test
    public void inactiveGameComesToFrontOnlyWhenAsked()
    {
        controller.pause();
        // With the game paused and no request to bring it forward, nothing is started.
        listener.onShake();
        assertNull(shadowOf(activity).getNextStartedActivity());
        GameActivity.setBringToFrontOnShake(true);
        listener.resetHandleCooldown();
        listener.onShake();
        // Once asked, a shake restarts the game's own intent.
        assertTrue(activity.getIntent().filterEquals(shadowOf(activity).getNextStartedActivity()));
        controller.resume();
        // Both shakes made while paused reach the engine after resume.
        await("haxeOnShake");
        await("haxeOnShake");
    }

    @Test
    public void shakeWithoutGameLaunchesItAndIsReplayedOnBind()
    {
        controller.pause().stop().destroy();
        GameActivity.I = null;
        listener.onShake();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // Starting MainActivity with the launch intent brings the game up, and the shake held
        // earlier is replayed.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertEquals("haxeOnShake()", await("haxeOnShake"));
        assertEquals(500, vibrated());
    }
}
