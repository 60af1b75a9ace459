/*
 * Reads and writes plain text on the system clipboard through a ClipboardManager supplied by
 * setClipboardManager. Until that is set, both operations only log a warning.
 */
package com.brirario.tabbycat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.util.Log;

public class Clipboard {
    private static final String TAG = "Clipboard";
    private static ClipboardManager clipboardManager;

    public static void setClipboardManager(ClipboardManager clipboardManager) {
        Clipboard.clipboardManager = clipboardManager;
    }

    /**
     * Returns the text of the primary clip's first item. The result is null when the manager is
     * unset, there is no clip, or that item holds no text.
     */
    public static String getText() {
        String text = null;
        if (clipboardManager == null) {
            Log.w(TAG, "Clipboard manager is not initialized");
        } else {
            if (clipboardManager.hasPrimaryClip()) {
                ClipData clip = clipboardManager.getPrimaryClip();
                ClipData.Item item = clip == null ? null : clip.getItemAt(0);
                CharSequence clipText = item == null ? null : item.getText();
                Log.i(TAG, "Clipboard text is: " + (clipText == null ? "null" : clipText.toString()));
                if (clipText != null) {
                    text = clipText.toString();
                }
            }
        }
        return text;
    }

    public static void setText(String text) {
        if (text == null) {
            Log.i(TAG, "Text is null, won't set clipboard text.");
            return;
        }

        if (clipboardManager == null) {
            Log.w(TAG, "Clipboard manager is not initialized");
        } else {
            // The same string serves as both the clip's label and its content.
            ClipData clip = ClipData.newPlainText(text, text);
            clipboardManager.setPrimaryClip(clip);
        }
    }
}
