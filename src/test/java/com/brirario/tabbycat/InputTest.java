/*
 * Checks the soft-keyboard bridge in both directions. Text committed through the field's
 * InputConnection, keys and editor actions reach the engine as onTextChanged, haxeOnKeyboard and
 * onKey lines. SoftKeyboard calls made through onGL set the field's text, cursor, input type,
 * length filter and IME visibility. The keyboard's height comes from shrinking the default display
 * and laying the window out again.
 */
package com.brirario.tabbycat;

import static android.text.InputType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.inputmethod.*;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.*;

public class InputTest extends GameCase
{
    private ShadowInputMethodManager ime()
    {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
    }

    private void key(int code)
    {
        // Down and then up, yet each key gives one haxeOnKeyboard line (X as 52, DEL as 8).
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The IME covers the window below this line (or nothing, at the full height). */
    private void imeTop(int y)
    {
        // The reported height is the full height minus y: with 470 as the full height, 270 gives
        // onHeightChanged(200).
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(y);
        activity.getWindow().getDecorView().requestLayout();
        settle(0);
    }

    @Test
    public void typingKeysAndDoneReachTheEngine()
    {
        EditText field = activity.inputText;
        field.requestFocus();
        InputConnection input = field.onCreateInputConnection(new EditorInfo());
        controller.pause(); // no frame between two edits: the engine gets each as it was
        settle(50);
        input.commitText("a😀", 1);
        input.commitText("b", 1);
        controller.resume();
        // The arguments are text, start, before, count and then the text's length in code points:
        // "a😀" is 3 UTF-16 chars but 2 code points, so start and count are in chars.
        assertEquals("onTextChanged(a😀, 0, 0, 3, 2)", await("onTextChanged"));
        // "b" is added at char 3, and the text then holds 3 code points.
        assertEquals("onTextChanged(a😀b, 3, 0, 1, 3)", await("onTextChanged"));
        key(KeyEvent.KEYCODE_X);
        key(KeyEvent.KEYCODE_DEL);
        assertEquals("haxeOnKeyboard(1, 52)", await("haxeOnKeyboard"));
        assertEquals("haxeOnKeyboard(1, 8)", await("haxeOnKeyboard"));
        input.performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("haxeOnKeyboard(2, 1)", await("haxeOnKeyboard"));
        // Done is reported once; nothing else follows it.
        settle(50);
        assertNull(take("haxeOnKeyboard"));

        onGL(() -> GameActivity.setKeyboard(true));
        assertTrue(ime().isSoftInputVisible());
        onGL(() -> GameActivity.setKeyboard(false));
        assertFalse(ime().isSoftInputVisible());
    }

    @Test
    public void showSetsTextCursorInputTypeAndLength()
    {
        key(KeyEvent.KEYCODE_A); // nothing has the focus: the activity hears it
        // 29 is KEYCODE_A and 97 is the character 'a'.
        assertEquals("onKey(29, 97)", await("onKey"));
        EditText field = activity.inputText;
        // The cursor goes to the end of the text (2 for "hi"). A false third argument adds
        // NO_SUGGESTIONS, and a maximum length of 5 becomes the first filter.
        onGL(() -> SoftKeyboard.show("hi", SoftKeyboard.INPUTTYPE_EMAIL, false, 5));
        assertEquals("hi", field.getText().toString());
        assertEquals(2, field.getSelectionStart());
        assertEquals(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS | TYPE_TEXT_FLAG_NO_SUGGESTIONS,
            field.getInputType());
        assertEquals(5, ((InputFilter.LengthFilter) field.getFilters()[0]).getMax());
        // -1 sets no limit, so the full 13 chars stay.
        onGL(() -> SoftKeyboard.show("ali@ornek.com", SoftKeyboard.INPUTTYPE_EMAIL, false, -1));
        assertEquals("ali@ornek.com", field.getText().toString());
        assertTrue(ime().isSoftInputVisible());
        int[][] types = {{SoftKeyboard.INPUTTYPE_PHONE, TYPE_CLASS_PHONE},
            {SoftKeyboard.INPUTTYPE_DECIMAL, TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL},
            {SoftKeyboard.INPUTTYPE_PASSWORD, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD},
            {SoftKeyboard.INPUTTYPE_TEXT_ONLY, TYPE_CLASS_TEXT}};
        for (int[] type : types)
        {
            // With true, no NO_SUGGESTIONS flag is added, and a maximum of 0 leaves the field with
            // no filters at all.
            onGL(() -> SoftKeyboard.show("", type[0], true, 0));
            assertEquals(type[1], field.getInputType());
            assertEquals(0, field.getFilters().length);
        }
        onGL(SoftKeyboard::hide);
        assertFalse(ime().isSoftInputVisible());
    }

    @Test
    public void keyboardOpeningAndClosingReachTheEngineAndToggle()
    {
        // The static keyboard state is reset so the first height change is reported.
        SoftKeyboard.isOpen = false;
        SoftKeyboard.height = 0;
        onGL(() -> SoftKeyboard.show("", SoftKeyboard.INPUTTYPE_PHONE, false, 0));
        onGL(SoftKeyboard::hide);
        // toggle reopens the keyboard with the input type of the last show, PHONE with
        // NO_SUGGESTIONS.
        onGL(SoftKeyboard::toggle);
        assertTrue(ime().isSoftInputVisible());
        assertEquals(TYPE_CLASS_PHONE | TYPE_TEXT_FLAG_NO_SUGGESTIONS, activity.inputText.getInputType());
        imeTop(270);
        assertEquals("onHeightChanged(200)", await("onHeightChanged"));
        assertEquals("onVisibilityChanged(true)", await("onVisibilityChanged"));
        onGL(SoftKeyboard::toggle);
        assertFalse(ime().isSoftInputVisible());
        imeTop(470);
        assertEquals("onHeightChanged(0)", await("onHeightChanged"));
        assertEquals("onVisibilityChanged(false)", await("onVisibilityChanged"));
    }

    @Test
    public void setTextAndCursorCountCodePointsUnheardByTheGame()
    {
        EditText field = activity.inputText;
        // The cursor is given in code points: 2 lands after "😀", which is char 3.
        onGL(() -> SoftKeyboard.setText("a😀b", 2));
        assertEquals("a😀b", field.getText().toString());
        assertEquals(3, field.getSelectionStart());
        onGL(() -> SoftKeyboard.setCursorPosition(1));
        assertEquals(1, field.getSelectionStart());
        // A position past the end is clamped to the text's length in chars, 4.
        onGL(() -> SoftKeyboard.setCursorPosition(9));
        assertEquals(4, field.getSelectionStart());
        settle(50);
        // setText and setCursorPosition do not report onTextChanged, but a commit made afterwards
        // is reported as usual.
        assertNull(take("onTextChanged"));
        field.onCreateInputConnection(new EditorInfo()).commitText("c", 1); // the watcher is back
        assertEquals("onTextChanged(a😀bc, 4, 0, 1, 4)", await("onTextChanged"));
    }
}
