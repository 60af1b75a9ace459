/*
 * Hosts a single text field that collects typed text for the game. onCreate restores the
 * unsubmitted draft from the static lastText and opens the keyboard. A submit action (done, send,
 * go, next or Enter) passes the text to GameActivity.haxeOnKeyboardInput, finishes the activity
 * and clears the draft. Any other editor action or destroying the activity saves the current text
 * back into lastText.
 */
package com.brirario.tabbycat;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.brirario.bendostum.R;

public class DigiplayInputActivity extends Activity implements TextView.OnEditorActionListener, View.OnTouchListener
{
	/**
	 * Static, so a draft outlives this activity instance and is shown again the next time it
	 * opens.
	 */
	static String lastText = "";
	GameApplication gameApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_digiplay_input);
		
		gameApp = (GameApplication) getApplication();
		
		TextView textField = (TextView) findViewById(R.id.digiplayTextField);
		// Keeps the keyboard from switching to the full-screen extract editor in landscape.
		textField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		textField.setOnEditorActionListener(this);
		textField.setOnTouchListener(this);
		textField.setText(lastText);
		if (textField.requestFocus()) gameApp.showKeyboard();
	}
	
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND ||
			actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT ||
			(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
		{
			String text = v.getText().toString();
			GameActivity.haxeOnKeyboardInput(text);
			gameApp.setKeyboard(false);
			finish();
			lastText = "";
			// Clearing the field matters because onDestroy copies the field into lastText; without
			// this the submitted text would come back as the next draft.
			v.setText(lastText);
		}
		else
		{
			lastText = v.getText().toString();
		}
		// Returning false leaves default handling of the action to the framework.
		return false;
	}
	
	public boolean onTouch(View v, MotionEvent event)
	{
		gameApp.setKeyboard(true);
		// Returning false lets the text field still receive the touch.
		return false;
	}
	
	protected void onDestroy()
	{
		final TextView textField = (TextView) findViewById(R.id.digiplayTextField);
		lastText = textField.getText().toString();
		super.onDestroy();
		gameApp.hideKeyboard();
	}
}
