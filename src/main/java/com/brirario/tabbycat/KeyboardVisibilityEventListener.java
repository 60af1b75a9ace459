/*
 * Callback receiving whether the on-screen keyboard is now open.
 */
package com.brirario.tabbycat;

interface KeyboardVisibilityEventListener {
	void onVisibilityChanged(boolean isOpen);
}
