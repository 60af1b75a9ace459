// Stand-in for the Facebook SDK's WebDialog: an AlertDialog with BUTTON_POSITIVE "Send" (completes with a Bundle holding a
// new "request" id and the given "to") and BUTTON_NEGATIVE "Cancel" (or cancelling: a null Bundle and a FacebookException).
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.concurrent.atomic.AtomicLong;

public class WebDialog extends AlertDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private static final AtomicLong nextRequestId = new AtomicLong(500000000L);

    private WebDialog(Context context, String action, final Bundle params, final OnCompleteListener listener) {
        super(context);
        setTitle(params.getString("title", action));
        setMessage(params.getString("message"));
        setButton(BUTTON_POSITIVE, "Send", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Bundle values = new Bundle();
                values.putString("request", String.valueOf(nextRequestId.incrementAndGet()));
                if (params.getString("to") != null) {
                    values.putString("to", params.getString("to"));
                }
                listener.onComplete(values, null);
            }
        });
        // Cancel and back both pass a plain FacebookException; the SDK passes its subclass
        // FacebookOperationCanceledException, so code testing for that subclass sees no cancel
        // here.
        setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onComplete(null, new FacebookException("User canceled the dialog"));
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                listener.onComplete(null, new FacebookException("User canceled the dialog"));
            }
        });
    }

    public static class Builder {
        private final Context context;
        private final String action;
        private final Bundle params;
        private OnCompleteListener listener;

        /**
         * The session is ignored; the SDK takes the app id and access token from it for the
         * dialog's web request.
         */
        public Builder(Context context, Session session, String action, Bundle params) {
            this.context = context;
            this.action = action;
            this.params = params != null ? params : new Bundle();
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, action, params, listener);
        }
    }
}
