/*
 * Routes text entry through one hidden EditText and the system soft keyboard, so native code can
 * open, fill and hide the keyboard and hear back about it. init must come first, since it stores
 * the activity and the EditText that every other method dereferences. show, setText,
 * setCursorPosition and hide each post their work to the UI thread with runOnUiThread. The
 * visibility listener set in init keeps isOpen current, and toggle reads isOpen to decide whether
 * to hide or reopen with the input type and suggestion setting that show last saved.
 */
package com.brirario.tabbycat;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class SoftKeyboard
{
	public static final String TAG = "SoftKeyboard";

	public static int height = 0;
	public static boolean isOpen = false;
	
	private static EditText text = null;
	private static Activity activity = null;

	public static final int INPUTTYPE_RAW_TEXT = 0;
	public static final int INPUTTYPE_EMAIL = 1;
	public static final int INPUTTYPE_PHONE = 2;
	public static final int INPUTTYPE_PASSWORD = 3;
	public static final int INPUTTYPE_DECIMAL = 4;
	public static final int INPUTTYPE_TEXT_ONLY = 5;
	
	/**
	 * Holds the full flag set that show last applied, including TYPE_TEXT_FLAG_NO_SUGGESTIONS when
	 * suggestions were off.
	 */
	public static int currentInputTypeFlag = InputType.TYPE_CLASS_TEXT;
	private static int currentInputType = INPUTTYPE_RAW_TEXT;
	private static boolean isShowingSuggestions = false;

	public static void toggle()
	{
		if (isOpen)
			hide();
		else
			show("", currentInputType, isShowingSuggestions, -1);
	}

	public static void show(final String text, final int inputType, final boolean showSuggestions, int maxLength)
	{
		int inputTypeFlag = InputType.TYPE_CLASS_TEXT;
		// INPUTTYPE_RAW_TEXT reaches the default branch, so it gets the same plain text class as
		// INPUTTYPE_TEXT_ONLY.
		switch (inputType) {
			case INPUTTYPE_EMAIL:
				inputTypeFlag = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				break;
			case INPUTTYPE_PHONE:
				inputTypeFlag = InputType.TYPE_CLASS_PHONE;
				break;
			case INPUTTYPE_PASSWORD:
				inputTypeFlag = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
				break;
			case INPUTTYPE_DECIMAL:
				inputTypeFlag = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
				break;
			case INPUTTYPE_TEXT_ONLY:
			default:
				inputTypeFlag = InputType.TYPE_CLASS_TEXT;
				break;
		}
		// A maxLength of zero or less gives an empty filter array, which clears any length limit
		// left by an earlier call; a maxLength of 10 keeps at most 10 chars.
		final InputFilter[] filters = maxLength <= 0 ? new InputFilter[0] : new InputFilter[] {  new InputFilter.LengthFilter(maxLength) };
		Log.i(TAG, "Showing keyboard with text: " + text + ", inputType: " + inputType);
		final int input;
		// With suggestions off the no-suggestions bit is ORed in, so an email field becomes
		// TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS | TYPE_TEXT_FLAG_NO_SUGGESTIONS.
		if (showSuggestions)
			input = inputTypeFlag;
		else
			input = inputTypeFlag | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				InputMethodManager imm = (InputMethodManager) GameActivity.I.getSystemService(Context.INPUT_METHOD_SERVICE);
				try {
					SoftKeyboard.text.setInputType(input);
					SoftKeyboard.text.setFilters(filters);
					SoftKeyboard.text.setText(text);
					// Puts the caret after the last char so typing appends to the given text.
					SoftKeyboard.text.setSelection(SoftKeyboard.text.getText().length());
				}
				catch (Exception ex) {
					Log.w(TAG, "An error occurred", ex);
				}
				imm.showSoftInput(SoftKeyboard.text, InputMethodManager.SHOW_IMPLICIT);
				// These are saved only once the posted task runs, so a toggle made before then
				// still sees the earlier values.
				currentInputTypeFlag = input;
				currentInputType = inputType;
				isShowingSuggestions = showSuggestions;
			}
		});
	}

	public static void setText(final String text, final int position)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Detaching the watcher keeps this programmatic replacement out of its callbacks;
				// it is attached again afterwards so later typing is still reported.
				TextWatcher watcher = GameActivity.I.getEditTextTextWatcher();
				if (watcher != null)
					SoftKeyboard.text.removeTextChangedListener(watcher);

				SoftKeyboard.text.setText(text);
				// The position counts code points and is converted to a UTF-16 index before it is
				// used as a selection.
				int pos = alignCursorPosition(position, text);
				SoftKeyboard.text.setSelection(pos);

				if (watcher != null)
					SoftKeyboard.text.addTextChangedListener(watcher);
			}
		});
	}

	public static void setCursorPosition(final int position)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				String text = SoftKeyboard.text.getText().toString();
				int pos = alignCursorPosition(position, text);
				SoftKeyboard.text.setSelection(pos);
			}
		});
	}

	/**
	 * Walks the string one code point at a time, advancing by each one's char count. For "a😀b"
	 * (length 4) and position 2, i goes 0 → 1 → 3, so 3 is returned. A negative position, or one
	 * past the last code point, ends at the text length, and null text is treated as empty and
	 * gives 0.
	 */
	private static int alignCursorPosition(final int position, String text)
	{
		if (text == null)
			text = "";
		int length = text.length();
		int pos = position;
		int i = 0;
		while (i < length && pos > 0)
		{
			i += Character.charCount(text.codePointAt(i));
			pos--;
		}
		if ((pos < 0) || (pos > length) || i > length)
			i = length;
		return i;
	}
	
	public static void hide()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				InputMethodManager imm = (InputMethodManager) GameActivity.I.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hiding uses the EditText's window token, so init must have bound a view that is
				// attached to a window.
				imm.hideSoftInputFromWindow(SoftKeyboard.text.getWindowToken(), 0);
			}
		});
	}
	
	public static void init(Activity activity, EditText text)
	{
		SoftKeyboard.activity = activity;
		SoftKeyboard.text = text;
		
		// isOpen is updated before the native callback runs, so native code that calls toggle from
		// it sees the new state.
		KeyboardVisibilityEvent.setEventListener(activity, new KeyboardVisibilityEventListener() {
			@Override
			public void onVisibilityChanged(boolean isOpen) 
			{
				SoftKeyboard.isOpen = isOpen;
				SoftKeyboard.onVisibilityChanged(isOpen);
			}
		});
	}
	
	public static int getHeight()
	{
		return height;
	}

	/**
	 * These are implemented in native code and reached through JNI.
	 */
	public static native void onHeightChanged(int height);
	public static native void onKey(int keyCode, int chr);
	public static native void onVisibilityChanged(boolean isOpen);
}
