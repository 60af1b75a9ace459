/*
 * Wraps Google Sign-In for native code. A lazily created singleton builds sign-in options that ask
 * for a server auth code and email, connects a GoogleApiClient, and launches the sign-in intent
 * from GameActivity.I. The host activity must forward results through the static onActivityResult.
 * That handler parses the result, stores the auth code, and reports success or failure to native
 * code through onEvent. A failure that has a resolution re-launches it under the same request
 * code, so its outcome returns to the same handler.
 */
package com.brirario.tabbycat;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GooglePlus implements GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "GooglePlus";

	/**
	 * Event codes passed as the first argument of onEvent; the native side must use the same
	 * values.
	 */
	private static final int ON_SESSION_AVAILABLE = 0;
	private static final int ON_AUTH_FAIL = 1;

	private static final int RC_SIGN_IN = 100;

	/**
	 * Stays -1 until a failed sign-in stores its status code; a later success does not reset it.
	 */
	private static int lastErrorCode = -1;
	private String authCode;
	private static GooglePlus instance;
	private static Activity main;

	private GoogleApiClient googleApiClient;
	private GoogleSignInOptions signInOptions;

	/**
	 * The first call runs the constructor, which builds the client from GameActivity.I, so that
	 * field must already be set.
	 */
	public static GooglePlus getInstance() {
		if (instance == null) {
			instance = new GooglePlus();
		}
		return instance;
	}

	public static String getAuthCode() {
		return getInstance().authCode;
	}

	public static void logIn() {
		getInstance().signIn();
	}

	public static void logOut() {
		getInstance().signOut();
	}

	/**
	 * Results that arrive before any instance exists are dropped, because no sign-in can have been
	 * started yet.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (instance != null) {
			instance.handleActivityResult(requestCode, resultCode, data);
		}
	}

	public GooglePlus() {
		main = GameActivity.I;

		signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
				.requestEmail()
				.build();

		googleApiClient = new GoogleApiClient.Builder(main)
				.addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
				.build();
		// signOut needs a connected client.
		googleApiClient.connect();
	}

	public void signIn() {
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
		main.startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	public void signOut() {
		Auth.GoogleSignInApi.signOut(googleApiClient);
	}

	public static int getLastErrorCode() {
		return lastErrorCode;
	}

	/**
	 * Results with any other request code are ignored. resultCode is not read; success is taken
	 * from the intent itself.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == RC_SIGN_IN) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

			if (result.isSuccess()) {
				GoogleSignInAccount acct = result.getSignInAccount();

				if (acct != null) {
					authCode = acct.getServerAuthCode();
					onEvent(ON_SESSION_AVAILABLE, authCode);

				} else {
					onEvent(ON_AUTH_FAIL, "Null account is returned from GoogleSignInApi");
				}

			} else {
				Status status = result.getStatus();
				lastErrorCode = status.getStatusCode();

				if ( status.hasResolution() ) {
					try {
						// Reusing requestCode makes the resolution's result come back here as
						// RC_SIGN_IN.
						status.startResolutionForResult( main, requestCode );
					} catch ( IntentSender.SendIntentException e ) {
						onEvent( ON_AUTH_FAIL, e.getMessage() );
					}
				} else {
					onEvent(ON_AUTH_FAIL, status.getStatusMessage() );
				}
			}
		}
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		onEvent(ON_AUTH_FAIL, connectionResult.getErrorMessage());
	}

	public static native void onEvent(int eventType, String content);
}
