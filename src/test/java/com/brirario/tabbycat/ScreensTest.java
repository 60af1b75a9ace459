/*
 * Drives the screens the game opens over itself: the keyboard input activity (request code 991),
 * speech recognition, the date picker, native dialogs, the crash dialog and the clipboard. Each
 * test triggers a GameActivity or helper call and reads what Robolectric recorded: started
 * intents, the latest dialog, toasts or logs. It then checks the engine call that follows with
 * await or take. openInputScreen builds a real DigiplayInputActivity from the recorded intent and
 * keeps its controller in screen, so each test can tear it down before opening the next.
 */
package com.brirario.tabbycat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.brirario.bendostum.MainActivity;
import com.brirario.bendostum.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends GameCase
{
    private IntentForResult started()
    {
        // Takes the next activity that was started for a result, or null if none is queued.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Controller of the latest input screen, destroyed before the next one is opened.
     */
    private ActivityController<DigiplayInputActivity> screen;

    /** The engine opens the input screen; the host starts it from the recorded start. */
    private TextView openInputScreen()
    {
        GameActivity.setKeyboardActivity(true);
        IntentForResult open = started();
        assertEquals(991, open.requestCode);
        screen = Robolectric.buildActivity(DigiplayInputActivity.class, open.intent).setup();
        return screen.get().findViewById(R.id.digiplayTextField);
    }

    @Test
    public void inputScreenSubmitsAndKeepsUnsentText()
    {
        // lastText is static and outlives each screen, so it is cleared to start with an empty
        // field.
        DigiplayInputActivity.lastText = "";
        TextView field = openInputScreen();
        field.setText("merhaba");
        // IME_ACTION_PREVIOUS does not submit, and the typed text is shown again in the next
        // screen.
        field.onEditorAction(EditorInfo.IME_ACTION_PREVIOUS);
        screen.pause().stop().destroy();

        field = openInputScreen();
        assertEquals("merhaba", field.getText().toString());
        field.append(" dünya");
        // DONE submits the whole field, which is the kept text plus the appended part, and
        // finishes the screen.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("haxeOnKeyboardInput(merhaba dünya)", await("haxeOnKeyboardInput"));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();

        field = openInputScreen();
        // After a submit, the kept text is cleared.
        assertEquals("", field.getText().toString());
        field.setText("tamam");
        // Enter sent as a down and an up gives exactly one submit, which the second take finding
        // nothing proves.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            screen.get().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_ENTER));
        assertEquals("haxeOnKeyboardInput(tamam)", take("haxeOnKeyboardInput")[0]);
        assertNull(take("haxeOnKeyboardInput"));
    }

    @Test
    public void toggleAndCloseInputScreen()
    {
        // A close is finishActivity(991), which Robolectric's activity manager drops: what shows
        // is that nothing starts and that the next toggle opens again.
        GameActivity.isKeyboardOpen = false;
        // With isKeyboardOpen false, the first toggle opens the screen and the second closes it.
        // setKeyboardActivity sets the state outright, and the last toggle opens the screen again.
        GameActivity.toggleKeyboard();
        assertEquals(991, started().requestCode);
        GameActivity.toggleKeyboard();
        assertNull(started());
        GameActivity.setKeyboardActivity(true);
        assertEquals(991, started().requestCode);
        GameActivity.setKeyboardActivity(false);
        assertNull(started());
        GameActivity.toggleKeyboard();
        assertEquals(991, started().requestCode);
    }

    @Test
    public void voiceInputReachesEngine()
    {
        // The request asks for free-form speech in tr-TR with the given prompt. The cancelled
        // result that follows sends nothing to the engine.
        VoiceInput.getInput("Söyleyin");
        Intent asked = started().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        assertEquals("tr-TR", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertEquals("Söyleyin", asked.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);

        // A null prompt still starts recognition, and only the first of the returned results
        // reaches the engine.
        VoiceInput.getInput(null);
        asked = started().intent;
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
            new ArrayList<>(Arrays.asList("merhaba", "mera")));
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, heard);
        assertEquals("haxeOnVoiceInput(merhaba)", await("haxeOnVoiceInput"));
        assertNull(take("haxeOnVoiceInput"));
    }

    @Test
    public void voiceInputWithoutRecognizerShowsToast()
    {
        // checkActivities(true) makes a start with no handling activity fail, as on a device
        // without a recognizer, and getInput then shows a toast instead.
        shadowOf(app).checkActivities(true);
        onGL(() -> VoiceInput.getInput("Söyleyin"));
        assertEquals("Ses ile yazma kullanılamıyor.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void datePickerReportsDateHidesAndCancels()
    {
        // Months are zero-based as in DatePicker: 0 is January, and 2025, 11, 24 is 24 December,
        // reported with the same numbers.
        DatePickerDialogHelper.show(2024, 0, 31, "Doğum günü");
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Doğum günü", shadowOf(dialog).getTitle().toString());
        DatePicker picker = dialog.getDatePicker();
        assertEquals(Arrays.asList(2024, 0, 31), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
        picker.updateDate(2025, 11, 24);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals("haxeOnDatePicked(2025, 11, 24)", await("haxeOnDatePicked"));

        DatePickerDialogHelper.show(2024, 5, 1, null);
        dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // hide dismisses the dialog that was shown last.
        DatePickerDialogHelper.hide();
        assertFalse(dialog.isShowing());

        DatePickerDialogHelper.show(2024, 5, 1, null);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_NEGATIVE).performClick();
        settle(0);
        assertTrue(ShadowLog.getLogsForTag("DatePickerDialogHelper").stream().anyMatch(l -> l.msg.equals("Canceled")));
        assertNull(take("haxeOnDatePicked"));
    }

    /** Shows no way out but its buttons: back does not cancel it. */
    private static AlertDialog shown()
    {
        // Back is pressed first, so the assert shows that the dialog ignores it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Presses a button and returns the completion call that the dialog sends to the engine.
     */
    private static String click(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        return await("haxeOnNativeDialogComplete");
    }

    @Test
    public void nativeDialogsReportTheirButtons()
    {
        GameActivity.nativeDialogAlert("Bilgi", "Kaydedildi", "Tamam");
        // The first number is 1 for the alert's button or a positive press and 0 for a negative
        // press. The second is the prompt's text, and null for dialogs without one.
        assertEquals("haxeOnNativeDialogComplete(1, null)", click(shown(), AlertDialog.BUTTON_NEUTRAL));
        GameActivity.nativeDialogConfirm("Sil", "Emin misiniz?", "Evet", "Hayır");
        assertEquals("haxeOnNativeDialogComplete(1, null)", click(shown(), AlertDialog.BUTTON_POSITIVE));
        GameActivity.nativeDialogConfirm("Sil", "Emin misiniz?", "Evet", "Hayır");
        assertEquals("haxeOnNativeDialogComplete(0, null)", click(shown(), AlertDialog.BUTTON_NEGATIVE));
        GameActivity.nativeDialogPrompt("Ad", "Adınız?", "Evet", "Hayır");
        // The prompt's view is its EditText, and its text is reported with either button.
        AlertDialog prompt = shown();
        ((EditText) shadowOf(prompt).getView()).setText("Ayşe");
        assertEquals("haxeOnNativeDialogComplete(1, Ayşe)", click(prompt, AlertDialog.BUTTON_POSITIVE));
        GameActivity.nativeDialogPrompt("Ad", "Adınız?", "Evet", "Hayır");
        prompt = shown();
        ((EditText) shadowOf(prompt).getView()).setText("Ali");
        assertEquals("haxeOnNativeDialogComplete(0, Ali)", click(prompt, AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void crashDialogButtonRestartsTheApp()
    {
        activity.paused = true; // as throwException leaves it
        DigiplayNativeDialog.crash("HATA", "Beklenmedik bir hata oluştu!", "Tamam");
        // The neutral button starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes the
        // game activity.
        shown().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle(0);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clipboardGetsWhatWasSet()
    {
        // An empty clipboard reads null. Setting null keeps the earlier text, including a
        // character outside the Basic Multilingual Plane.
        assertNull(Clipboard.getText());
        Clipboard.setText("kopya 😀");
        Clipboard.setText(null);
        assertEquals("kopya 😀", Clipboard.getText());
    }
}
