/*
 * Sets up OneSignal at application start and tracks soft keyboard visibility. Because
 * toggleSoftInput flips the keyboard, keyboardVisible keeps show and hide from toggling twice, and
 * setKeyboard lets callers correct the flag.
 */
package com.brirario.tabbycat;

import android.app.Application;
import android.view.inputmethod.InputMethodManager;

import com.onesignal.OneSignal;

public class GameApplication extends Application {
	private InputMethodManager imm;
    boolean keyboardVisible = false;
	
	public void onCreate () {
		super.onCreate();
		imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
    	// Registers the opened and received notification handlers from OneSignalHelper before
    	// init.
    	OneSignal.startInit(this)
    		.setNotificationOpenedHandler(OneSignalHelper.openedHandler)
            .setNotificationReceivedHandler(OneSignalHelper.receivedHandler)
    		.init();
        OneSignal.idsAvailable(OneSignalHelper.idHandler);
	}
	
	public void showKeyboard () {
        if (!keyboardVisible) {
            // toggleSoftInput flips the current state, so this shows the keyboard only if the flag
            // matches the real state; hideKeyboard uses the same call.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            keyboardVisible = true;
        }
	}
	
	public void hideKeyboard () {
        if (keyboardVisible) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            keyboardVisible = false;
        }
	}

    /**
     * Only updates the flag, for example after the keyboard was closed by some other path, and
     * does not show or hide anything.
     */
    public void setKeyboard (boolean visible) {
        this.keyboardVisible = visible;
    }
}
