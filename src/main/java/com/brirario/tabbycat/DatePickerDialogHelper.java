/*
 * Shows a date picker on the UI thread and passes the chosen date to native code. One shared
 * helper instance listens for both the chosen date and cancellation. The current dialog is kept in
 * a static field so that hide can reach it. init must store the activity before show or hide is
 * called, and a cancel is only logged.
 */
package com.brirario.tabbycat;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialogHelper implements DatePickerDialog.OnDateSetListener, DialogInterface.OnCancelListener {
    private static final String TAG = "DatePickerDialogHelper";

    private static final Calendar CALENDAR = Calendar.getInstance();

    private static Activity activity;
    private static DatePickerDialog dialog;

    public DatePickerDialogHelper() {
        super();
    }

    public static void init(Activity activity) {
        DatePickerDialogHelper.activity = activity;
    }

    private static DatePickerDialogHelper callback = new DatePickerDialogHelper();

    /**
     * m goes straight to DatePickerDialog, whose months count from 0, so January is 0.
     */
    public static void show(final int y, final int m, final int d, final String title) {
        Log.i(TAG, "Going to show date picker dialog.");



        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.i(TAG, "Trying to show date picker dialog on ui thread.");
                // Each call builds a new dialog and replaces the stored one. A dialog opened by an
                // earlier call is not touched.
                dialog = new DatePickerDialog(activity, DatePickerDialog.THEME_HOLO_LIGHT, callback, y, m, d);
                dialog.setOnCancelListener(callback);
                if (title != null) {
                    dialog.setTitle(title);
                }
                dialog.show();
            }
        });
    }

    /**
     * The null check runs on the calling thread, but the runnable hides whichever dialog is stored
     * when it runs.
     */
    public static void hide() {
        if (dialog != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.hide();
                }
            });
        }
    }

    private native void haxeOnDatePicked(int year, int monthOfYear, int dayOfMonth);

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is passed on unchanged, so it is still 0-based.
        haxeOnDatePicked(year, monthOfYear, dayOfMonth);
    }


    private void haxeOnCancelled() {
        Log.i(TAG, "Canceled");
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        haxeOnCancelled();
    }
}
