// Stand-in for Google Sign-In's GoogleSignInApi. Sign-in intent: action SIGN_IN_ACTION (the account chooser; GooglePlus starts it
// with request code 100), extras "serverClientId" (if a code is asked for), "requestEmail". Result data read: "account" (e-mail)
// and "serverAuthCode" -> success; otherwise failure with "statusCode"/"statusMessage" extras, default 12501 "Sign-in cancelled".
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public static final String SIGN_IN_ACTION = "com.google.android.gms.stub.SIGN_IN";
    public static final int SIGN_IN_CANCELLED = 12501;

    // The options of the client whose sign-in is under way, and the account it signed in.
    private GoogleSignInOptions pendingOptions = GoogleSignInOptions.DEFAULT_SIGN_IN;
    private GoogleSignInAccount signedInAccount;

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        pendingOptions = options != null ? options : GoogleSignInOptions.DEFAULT_SIGN_IN;
        Intent intent = new Intent(SIGN_IN_ACTION);
        if (pendingOptions.serverClientId != null) {
            intent.putExtra("serverClientId", pendingOptions.serverClientId);
        }
        intent.putExtra("requestEmail", pendingOptions.requestEmail);
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data != null ? data.getStringExtra("account") : null;
        if (email != null) {
            signedInAccount = new GoogleSignInAccount(
                    pendingOptions.serverClientId != null ? data.getStringExtra("serverAuthCode") : null);
            return new GoogleSignInResult(new Status(0, null), signedInAccount);
        }
        int code = data != null ? data.getIntExtra("statusCode", SIGN_IN_CANCELLED) : SIGN_IN_CANCELLED;
        String message = data != null ? data.getStringExtra("statusMessage") : null;
        if (message == null) {
            message = code == SIGN_IN_CANCELLED ? "Sign-in cancelled" : "Sign-in failed (status " + code + ")";
        }
        return new GoogleSignInResult(new Status(code, message), null);
    }

    /**
     * Returns nothing and only forgets the stored account, while Google Sign-In's signOut returns
     * a PendingResult of the Status.
     */
    public void signOut(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        signedInAccount = null;
    }

    // Test hook: the account of the last successful sign-in, null after signOut.
    public GoogleSignInAccount getSignedInAccount() {
        return signedInAccount;
    }
}
