/*
 * Buffers touch events in a ring of 64 reused slots, filled by onTouch and drained by
 * processQueue, which passes each one to the native pointer callbacks. Each y value is lowered by
 * the keyboard height passed to onTouch.
 */
package com.brirario.tabbycat;

import android.view.MotionEvent;

public class TouchInput
{
	static final int QUEUESIZE = 64;

	class TouchEvent
	{
		public static final int DOWN = 0;
		public static final int UP = 1;
		public static final int MOVE = 2;

		public int type;
		public float x;
		public float y;
	}

	/**
	 * The slots are allocated once and overwritten; getPtr equal to putPtr means the ring is
	 * empty.
	 */
	TouchEvent[] queue = new TouchEvent[QUEUESIZE];

	int putPtr;
	int getPtr;

	public TouchInput()
	{
		for (int i = 0; i < QUEUESIZE; i++)
			queue[i] = new TouchEvent();

		getPtr = 0;
		putPtr = 0;
	}

	public void onTouch(MotionEvent event)
	{
		onTouch(event, 0);
	}

	public void onTouch(MotionEvent event, int keyboardHeight)
	{
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// Down and up report the pointer that changed.
				queue[putPtr].x = event.getX(event.getActionIndex());
				queue[putPtr].y = event.getY(event.getActionIndex()) - keyboardHeight;
				queue[putPtr].type = TouchEvent.DOWN;
				putPtr = (putPtr + 1) % QUEUESIZE;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			// A cancelled gesture is reported as a pointer up.
			case MotionEvent.ACTION_CANCEL:
				queue[putPtr].x = event.getX(event.getActionIndex());
				queue[putPtr].y = event.getY(event.getActionIndex()) - keyboardHeight;
				queue[putPtr].type = TouchEvent.UP;
				putPtr = (putPtr + 1) % QUEUESIZE;
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves record only the first pointer's position.
				queue[putPtr].x = event.getX();
				queue[putPtr].y = event.getY() - keyboardHeight;
				queue[putPtr].type = TouchEvent.MOVE;
				putPtr = (putPtr + 1) % QUEUESIZE;
				break;
		}
	}

	public void processQueue()
	{
		// limit the number of touches we process per update to avoid unresponsive ui
		int count = 0;
		// At most QUEUESIZE / 4 = 16 events go out per call; the rest wait for the next call.
		while (getPtr != putPtr && count++ < QUEUESIZE / 4)
		{
			switch (queue[getPtr].type)
			{
				case TouchEvent.DOWN:
					GameActivity.haxeOnPointerDown(queue[getPtr].x, queue[getPtr].y);
					break;
				case TouchEvent.UP:
					GameActivity.haxeOnPointerUp(queue[getPtr].x, queue[getPtr].y);
					break;
				case TouchEvent.MOVE:
					GameActivity.haxeOnPointerMove(queue[getPtr].x, queue[getPtr].y);
					break;
			}

			getPtr = (getPtr + 1) % QUEUESIZE;
		}
	}
}
