/*
 * Finds the soft keyboard from layout passes of the activity's decor view by comparing the window
 * height with the visible frame's bottom edge. Each pass updates the shared SoftKeyboard.height
 * and calls onHeightChanged only when the height differs. The listener is told only when the open
 * state flips, which is tracked per registration in wasOpen.
 */
package com.brirario.tabbycat;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the activity's root view layout: the part of the window that the visible frame leaves
 * out at the bottom is the soft keyboard. Height changes go to SoftKeyboard, and the listener hears
 * when the keyboard opens or closes.
 */
class KeyboardVisibilityEvent
{
	/**
	 * Below this share of the window's height the covered part is taken for a bar, not a keyboard.
	 */
	private static final float MIN_KEYBOARD_SHARE = 0.15f;

	static void setEventListener(Activity activity, final KeyboardVisibilityEventListener listener)
	{
		final View root = activity.getWindow().getDecorView();
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			private boolean wasOpen = false;

			public void onGlobalLayout()
			{
				Rect visible = new Rect();
				root.getWindowVisibleDisplayFrame(visible);
				int windowHeight = root.getHeight();
				int covered = windowHeight - visible.bottom;
				// For example, a 2000-pixel window whose visible frame ends at 1400 is covered by
				// 600, above the 300 threshold, so it counts as open with height 600. A 100-pixel
				// bar gives height 0.
				boolean isOpen = covered > windowHeight * MIN_KEYBOARD_SHARE;
				int height = isOpen ? covered : 0;

				if (height != SoftKeyboard.height)
				{
					SoftKeyboard.height = height;
					SoftKeyboard.onHeightChanged(height);
				}
				if (isOpen != wasOpen)
				{
					wasOpen = isOpen;
					listener.onVisibilityChanged(isOpen);
				}
			}
		});
	}
}
