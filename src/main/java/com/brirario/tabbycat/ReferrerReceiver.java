/*
 * Keeps the install referrer in a private preferences file: the receiver writes the intent's
 * "referrer" extra, and the static getReferrer reads it back, giving null until something has been
 * stored.
 */
package com.brirario.tabbycat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the install-referrer broadcast and keeps its "referrer" extra in the app's preferences,
 * where getInstallSource reads it back.
 */
public class ReferrerReceiver extends BroadcastReceiver
{
	private static final String PREFS = "referrer";
	private static final String KEY = "referrer";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		setReferrer(context, intent.getStringExtra(KEY));
	}

	public static void setReferrer(Context context, String referrer)
	{
		// commit writes synchronously, so a read made right after sees the value. A missing extra
		// is put as null, which the editor treats as removing the key.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, referrer).commit();
	}

	public static String getReferrer(Context context)
	{
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
	}
}
