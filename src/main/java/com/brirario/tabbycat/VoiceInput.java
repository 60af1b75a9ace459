package com.brirario.tabbycat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.widget.Toast;

/**
 * Voice to text system and haxe bridge.
 */
public class VoiceInput
{

	private static final String TAG = "VoiceInput";
	private static Activity activity;
	/**
	 * Matches the recognizer's result in onActivityResult, so it must differ from other request
	 * codes the activity uses.
	 */
	private static final int SPEECH_RECOGNITION_CODE = 4921;

	/**
	 * Initialises the voice input system.
	 * @param activity The activity running the game.
	 */
	public static void init(Activity activity)
	{
		VoiceInput.activity = activity;
	}

	/**
	 * Starts Android's activity to get the speech to text input, this method is asynchronous.
	 * @param prompt Text, which will be shown to user asking for input via voice.
	 */
	public static void getInput(String prompt)
	{
		if(activity == null)
		{
			Log.w(TAG, "VoiceInput is not initialized");
			return;
		}
		if(prompt == null)
			prompt = "";

		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// Recognition is requested for the "tr-TR" language tag whatever the device locale.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "tr-TR");
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);

		try{
			activity.startActivityForResult(intent, SPEECH_RECOGNITION_CODE);
		}
		catch (ActivityNotFoundException e)
		{
			GameActivity.makeToastText("Ses ile yazma kullanılamıyor.", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Has to be called from within overwritten {@link Activity#onActivityResult(int, int, Intent)} in your activity.
	 * @param requestCode The integer request code originally supplied to startActivityForResult(),
	 *                    allowing you to identify who this result came from.
	 * @param resultCode
	 *            status code of the result
	 * @param data
	 *            contains the speech recognition results
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case SPEECH_RECOGNITION_CODE: {
				// Cancelled or failed recognition sends nothing to native code.
				if (resultCode == Activity.RESULT_OK && null != data) {
					// Only the first, highest-ranked result is passed on.
					final String text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0);

					Log.i(TAG, "Voice input:" + text);

					// Delivered through the game's async event queue instead of straight from the
					// activity callback.
					GameActivity.I.postAsyncEvent(new AsyncEvent()
					{
						@Override
						public void handleAsync()
						{
							haxeOnVoiceInput(text);
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * Function that will be called to propagate voice input result to Haxe.
	 * Not called if the recognition activity returned no result.
	 * @param input text received from user's speech
	 */
	private static native void haxeOnVoiceInput(String input);
}
