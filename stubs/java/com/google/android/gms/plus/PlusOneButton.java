// Stand-in for Google+'s PlusOneButton: a plain "+1" button. After initialize(url, requestCode), a click on it (if its context
// is an Activity) starts, for a result with that request code, an Intent with action PLUS_ONE_ACTION and the URL as its data.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

public class PlusOneButton extends Button {

    public static final String PLUS_ONE_ACTION = "com.google.android.gms.stub.PLUS_ONE";
    public static final int ANNOTATION_INLINE = 2;

    private int size;
    private int annotation;
    private String url;
    private int requestCode;

    public PlusOneButton(Context context) {
        super(context);
        setText("+1");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (url != null && getContext() instanceof Activity) {
                    ((Activity) getContext()).startActivityForResult(
                            new Intent(PLUS_ONE_ACTION, Uri.parse(url)), requestCode);
                }
            }
        });
    }

    /**
     * Only stored here; the real button's size and annotation change how it is drawn.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public void setAnnotation(int annotation) {
        this.annotation = annotation;
    }

    public void initialize(String url, int requestCode) {
        this.url = url;
        this.requestCode = requestCode;
    }

    public int getSize() {
        return size;
    }

    public int getAnnotation() {
        return annotation;
    }

    public String getUrl() {
        return url;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
