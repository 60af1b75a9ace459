/*
 * Runs a full MainActivity session under Robolectric through GameCase. It lets the engine loop
 * run, dumps the splash dialog's and the activity's view trees, then takes the activity down.
 * print walks each tree depth first and writes one line per view: its class, resource id name,
 * size and, for text views, the text, indented two spaces per level.
 */
package com.brirario.bendostum;

import android.view.View;
import android.view.ViewGroup;

import com.brirario.tabbycat.GameCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, run by the README's start command and not by the plain test run: MainActivity comes
 * up as on a device (GameCase), the engine loop runs for a few seconds, then the screen's view
 * trees are printed and the activity ends through pause, stop and destroy. The engine stand-in's
 * lines print as they come.
 */
public class Start extends GameCase
{
    @Test
    public void run()
    {
        settle(3000);
        System.out.println("--- splash dialog");
        print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "");
        System.out.println("--- activity window");
        print(activity.getWindow().getDecorView(), "");
        controller.pause().stop().destroy();
        // Gives the shutdown callbacks time to print their lines before the test ends.
        settle(500);
    }

    private static void print(View view, String indent)
    {
        // Only views that have an id are looked up, because View.NO_ID has no resource entry name
        // to return.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getName() + id + " " + view.getWidth() + "x" + view.getHeight()
            + (view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
