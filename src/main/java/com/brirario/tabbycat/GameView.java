/*
 * Hosts the engine's GL surface and is the only path by which other threads reach it. The
 * constructor loads the native library and installs a renderer whose callbacks forward surface
 * creation, size changes and each frame to GameActivity's native entry points. Any thread can add
 * work to asyncEvents, and each frame drains it through processBackground before queued touches
 * are applied and the engine is polled. Pause and resume reach the engine through queueEvent.
 */
package com.brirario.tabbycat;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view. It loads the engine, and its renderer tells the engine init, resize and each
 * frame's poll, after running the queued async events and touches on the GL thread.
 */
public class GameView extends GLSurfaceView
{
	static GameView I;
	static GL10 gl;

	/**
	 * Set once the engine has been initialised, so a context that comes back is reported as such.
	 */
	static boolean initialized = false;

	/**
	 * Guarded by its own monitor: any thread may add to it, and processBackground empties it.
	 */
	final List<AsyncEvent> asyncEvents = new ArrayList<AsyncEvent>();
	boolean hasPreserveContext;

	private final GameActivity activity;
	private final TouchInput touchInput = new TouchInput();

	public GameView(GameActivity activity)
	{
		super(activity);
		// Loaded before setRenderer, so the native methods the renderer calls are bound by the
		// time the GL thread starts.
		System.loadLibrary("engine");
		I = this;
		this.activity = activity;

		setPreserveEGLContextOnPause(true);
		// Records the setting as the view reports it back after the request, not as it was
		// requested.
		hasPreserveContext = getPreserveEGLContextOnPause();
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		setRenderer(new Renderer()
		{
			public void onSurfaceCreated(GL10 gl, EGLConfig config)
			{
				GameView.gl = gl;
				// Passes false on the first surface and true on every later one, because the flag
				// is set only after this call returns.
				GameActivity.haxeOnInit(initialized);
				initialized = true;
			}

			public void onSurfaceChanged(GL10 gl, int width, int height)
			{
				GameActivity.haxeOnResize(width, height);
			}

			public void onDrawFrame(GL10 gl)
			{
				// Within one frame, all posted events reach the engine before the queued touches,
				// and both come before the poll that reports the paused flag.
				processBackground();
				touchInput.processQueue();
				GameActivity.haxeOnPoll(GameView.this.activity.paused);
			}
		});
	}

	/**
	 * Runs the queued async events at once, on the calling thread.
	 */
	void processBackground()
	{
		List<AsyncEvent> events;
		synchronized (asyncEvents)
		{
			// Copying and then clearing under the lock lets the handlers run without holding it,
			// so other threads can keep posting. Events that a handler posts land in the emptied
			// list and wait for the next call instead of running in this loop.
			events = new ArrayList<AsyncEvent>(asyncEvents);
			asyncEvents.clear();
		}
		for (AsyncEvent event : events)
			event.handleAsync();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		touchInput.onTouch(event);
		// Returning true for every event, ACTION_DOWN included, keeps the rest of each gesture
		// coming to this view.
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// queueEvent makes the engine's pause and resume calls on the GL thread, not on the UI
		// thread that calls these methods.
		queueEvent(new Runnable()
		{
			public void run()
			{
				GameActivity.haxeOnPause();
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		queueEvent(new Runnable()
		{
			public void run()
			{
				GameActivity.haxeOnResume();
			}
		});
	}
}
