// Stand-in for the Facebook SDK's Session: login state, token and permissions, kept in SharedPreferences "facebook-session".
// Login: activity.startActivityForResult(Intent "com.facebook.stub.LOGIN" + String[] extra "permissions", 64206); RESULT_OK opens
// (result extras read: "access_token", else a random token; optional String[] "permissions" = granted subset), any other code fails.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final String LOGIN_ACTION = "com.facebook.stub.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    private static final String PREFS = "facebook-session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_PERMISSIONS = "permissions";
    private static final String SAVED_STATE = "com.facebook.stub.session.state";

    private static volatile Session activeSession;

    private final Context context;
    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
    private volatile SessionState state;
    /**
     * The token never expires here, unlike the SDK's, which carries an expiration date.
     */
    private volatile String accessToken;
    private volatile List<String> permissions;
    private volatile PermissionsRequest pending;

    public Session(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences prefs = prefs();
        accessToken = prefs.getString(KEY_TOKEN, null);
        permissions = split(prefs.getString(KEY_PERMISSIONS, ""));
        state = accessToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        if (!allowLoginUI && session.state != SessionState.CREATED_TOKEN_LOADED) {
            return null;
        }
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        bundle.putString(SAVED_STATE, session.state.name());
        bundle.putString(KEY_TOKEN, session.accessToken);
        bundle.putStringArray(KEY_PERMISSIONS, session.permissions.toArray(new String[0]));
    }

    /**
     * tokenCachingStrategy is ignored; the SDK keeps the token through it, while here the prefs
     * file is always used.
     */
    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
        String saved = bundle.getString(SAVED_STATE);
        if (saved == null) {
            return null;
        }
        Session session = new Session(context);
        SessionState restored = SessionState.valueOf(saved);
        // A login that was pending when the state was saved can no longer finish.
        session.state = restored == SessionState.OPENING ? SessionState.CREATED : restored;
        session.accessToken = bundle.getString(KEY_TOKEN);
        String[] perms = bundle.getStringArray(KEY_PERMISSIONS);
        session.permissions = perms == null ? Collections.<String>emptyList() : Arrays.asList(perms);
        session.addCallback(callback);
        return session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public void openForRead(OpenRequest request) {
        open(request);
    }

    public void openForPublish(OpenRequest request) {
        open(request);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    // A session with a stored token opens from it without login UI when it already holds the requested permissions.
    private void open(OpenRequest request) {
        if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
            throw new UnsupportedOperationException("Cannot open a session in state " + state);
        }
        addCallback(request.callback);
        boolean cached = state == SessionState.CREATED_TOKEN_LOADED && permissions.containsAll(request.permissions);
        changeState(SessionState.OPENING, null);
        if (cached) {
            changeState(SessionState.OPENED, null);
        } else {
            startLogin(request);
        }
    }

    private void requestNewPermissions(NewPermissionsRequest request) {
        if (!isOpened() || pending != null) {
            throw new UnsupportedOperationException("Cannot request new permissions in state " + state);
        }
        addCallback(request.callback);
        startLogin(request);
    }

    private void startLogin(PermissionsRequest request) {
        pending = request;
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putExtra(EXTRA_PERMISSIONS, request.permissions.toArray(new String[0]));
        request.activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        PermissionsRequest request = pending;
        if (requestCode != LOGIN_REQUEST_CODE || request == null) {
            return false;
        }
        pending = null;
        boolean newPermissions = request instanceof NewPermissionsRequest;
        if (resultCode != Activity.RESULT_OK) {
            FacebookException error = new FacebookException("Log in attempt aborted.");
            changeState(newPermissions ? state : SessionState.CLOSED_LOGIN_FAILED, error);
            return true;
        }
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        String[] granted = data == null ? null : data.getStringArrayExtra(EXTRA_PERMISSIONS);
        List<String> perms = new ArrayList<String>(permissions);
        for (String p : granted != null ? Arrays.asList(granted) : request.permissions) {
            if (!perms.contains(p)) {
                perms.add(p);
            }
        }
        accessToken = token != null ? token : UUID.randomUUID().toString().replace("-", "");
        permissions = perms;
        prefs().edit().putString(KEY_TOKEN, accessToken).putString(KEY_PERMISSIONS, TextUtils.join(",", perms)).apply();
        changeState(newPermissions ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED, null);
        return true;
    }

    public void closeAndClearTokenInformation() {
        pending = null;
        accessToken = null;
        permissions = Collections.emptyList();
        prefs().edit().clear().apply();
        changeState(SessionState.CLOSED, null);
    }

    // The callbacks run on the main thread after the caller returns.
    private void changeState(final SessionState newState, final Exception exception) {
        state = newState;
        Handler main = new Handler(Looper.getMainLooper());
        for (final StatusCallback callback : callbacks) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, newState, exception);
                }
            });
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static List<String> split(String joined) {
        return joined.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(joined.split(","));
    }

    private static class PermissionsRequest {
        final Activity activity;
        StatusCallback callback;
        List<String> permissions = Collections.emptyList();

        PermissionsRequest(Activity activity) {
            this.activity = activity;
        }
    }

    /**
     * Lacks the SDK's setRequestCode, setLoginBehavior and setDefaultAudience, so login here
     * always uses request code 64206.
     */
    public static final class OpenRequest extends PermissionsRequest {
        public OpenRequest(Activity activity) {
            super(activity);
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(String... permissions) {
            this.permissions = Arrays.asList(permissions);
            return this;
        }
    }

    public static final class NewPermissionsRequest extends PermissionsRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            super(activity);
            this.permissions = permissions;
        }

        public NewPermissionsRequest(Activity activity, String... permissions) {
            this(activity, Arrays.asList(permissions));
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
