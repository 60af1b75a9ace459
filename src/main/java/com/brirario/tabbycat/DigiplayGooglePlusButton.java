/*
 * Overlays a +1 button in a transparent full-screen frame on top of GameActivity.I's content.
 * start builds it on the UI thread and swallows any exception. finish removes the frame and clears
 * the fields so a later start builds it again. init touches views, so it has to run on the UI
 * thread, which start arranges.
 */
package com.brirario.tabbycat;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.plus.PlusOneButton;

@Deprecated
public class DigiplayGooglePlusButton {
    public static final String APP_URL = "https://play.google.com/store/apps/details?id=com.example.sampleapp&hl=tr";
    public static final int REQUEST_CODE = 0;
    public static PlusOneButton pButtonDynamic;
    private static View googleButtonContainer;

    static void init() {
        // While the frame exists, repeated start calls do nothing.
        if (googleButtonContainer == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            GameActivity.I.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_HIGH:
                    break;
                case DisplayMetrics.DENSITY_LOW:
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    break;
                default:
                    break;
            }


            pButtonDynamic = new PlusOneButton(GameActivity.I);
            pButtonDynamic.setSize(2);
            pButtonDynamic.setAnnotation(PlusOneButton.ANNOTATION_INLINE);

            FrameLayout contentFrameLayout = new FrameLayout(GameActivity.I);
            contentFrameLayout.setBackgroundColor(Color.TRANSPARENT);
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            bp.gravity = Gravity.LEFT;
            contentFrameLayout.addView(pButtonDynamic, bp);

            // setPadding takes raw pixels, so the 40-pixel inset is not scaled by screen density.
            int padding = 40;
            contentFrameLayout.setPadding(padding, padding, padding, padding);

            googleButtonContainer = contentFrameLayout;
            // The frame fills its parent, and the button sits at the left inside the padding.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            GameActivity.I.addContentView(contentFrameLayout, layoutParams);

            // The button is initialized only after its frame has been added to the activity.
            pButtonDynamic.initialize(APP_URL, REQUEST_CODE);
        }
    }

    public static void start() {
        GameActivity.I.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If init fails before googleButtonContainer is assigned, the next start tries
                // again. A failure after that point leaves the field set, so later starts skip
                // building.
                try {
                    init();
                } catch (Exception e) {

                }
            }
        });
    }

    public static void finish() {
        // Fields are cleared on the UI thread, after any start posted before, so a later start
        // builds afresh. If the view is already detached, the exception is swallowed.
        GameActivity.I.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The field is read once and cleared before removal, so the view can still be
                // detached after the field is null.
                final View old = googleButtonContainer;
                googleButtonContainer = null;
                pButtonDynamic = null;
                if (old != null)
                    try {
                        ((ViewGroup) old.getParent()).removeView(old);
                    } catch (Exception e) {

                    }
            }
        });
    }
}
