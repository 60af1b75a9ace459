/*
 * Shows native Android dialogs for game code and reports the chosen button back through the native
 * haxeOnNativeDialogComplete. Each public method builds its dialog inside runOnUiThread on
 * GameActivity.I. The click listener hands the result to complete, which posts it as an AsyncEvent
 * instead of calling native code inside the click handler. Every dialog is non-cancelable, so the
 * only way to dismiss one is a button. crash is the exception on the reporting side: its button
 * posts restartApp rather than a completion.
 */
package com.brirario.tabbycat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public class DigiplayNativeDialog
{
	/**
	 * button is 1 for the neutral or positive button and 0 for the negative one; field0 carries
	 * prompt text and is null for the other dialogs.
	 */
	public static native void haxeOnNativeDialogComplete(int button, String field0);
	
	private static void complete(final int button, final String field0)
	{
		GameActivity.I.postAsyncEvent(new AsyncEvent(){public void handleAsync()
		{
			haxeOnNativeDialogComplete(button, field0);
		}});
	}
	
	public static void alert(final String title, final String message, final String buttonCaption)
	{
		GameActivity.I.runOnUiThread(new Runnable(){public void run()
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(GameActivity.I);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// An alert has one button, so it always reports 1 with no text.
					complete(1, null);
				}
			};
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setNeutralButton(buttonCaption, listener);
			// Back presses and outside touches cannot dismiss the dialog, so every close goes
			// through the listener and the game always gets a completion.
			dialog.setCancelable(false);
			dialog.show();
		}});
	}
	
	public static void crash(final String title, final String message, final String buttonCaption)
	{
		GameActivity.I.runOnUiThread(new Runnable(){public void run()
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(GameActivity.I);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The restart is queued as an async event rather than run inside the click
					// handler.
					GameActivity.I.postAsyncEvent(new AsyncEvent(){public void handleAsync()
					{
						GameActivity.I.restartApp();
					}});
				}
			};
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setNeutralButton(buttonCaption, listener);
			dialog.setCancelable(false);
			dialog.show();
		}});
	}
	
	public static void confirm(final String title, final String message, final String okCaption, final String cancelCaption)
	{
		GameActivity.I.runOnUiThread(new Runnable(){public void run()
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(GameActivity.I);
			// One listener serves both buttons and tells them apart by which.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The positive button reports 1 and the negative button 0.
					complete((which == DialogInterface.BUTTON_POSITIVE) ? 1 : 0, null);
				}
			};
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setPositiveButton(okCaption, listener);
			dialog.setNegativeButton(cancelCaption, listener);
			dialog.setCancelable(false);
			dialog.show();
		}});
	}
	
	public static void prompt(final String title, final String message, final String okCaption, final String cancelCaption)
	{
		GameActivity.I.runOnUiThread(new Runnable(){public void run()
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(GameActivity.I);
			// A new EditText is made for each prompt and captured by the listener, which reads its
			// text at click time.
			final EditText input = new EditText(GameActivity.I);
			dialog.setView(input);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The text is sent for either button, so cancelling after typing "abc" reports
					// (0, "abc").
					complete((which == DialogInterface.BUTTON_POSITIVE) ? 1 : 0, input.getText().toString());
				}
			};
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setPositiveButton(okCaption, listener);
			dialog.setNegativeButton(cancelCaption, listener);
			dialog.setCancelable(false);
			dialog.show();
		}});
	}
}
