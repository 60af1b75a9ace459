package com.brirario.tabbycat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class Facebook implements Session.StatusCallback {

    /**
     * Kinds of deferred work kept while publish permission is requested; POST_STATUS_UPDATE is the
     * only real action.
     */
    private enum PendingAction {
        NONE,
        POST_STATUS_UPDATE
    }

    static final String TAG = "Facebook";

    /**
     * Set by init and used by the static methods to reach the instance flags and
     * hasPermission/requestNewPermissions, so init must run before any of them.
     */
    public static Facebook I;

    private static final String PUBLISH_PERMISSION = "publish_actions";

    private static final String SCHEME_FILE = "file";

    private static final String SCHEME_HTTP = "http";
    
    private static final String SCHEME_HTTPS = "https";
    
    private static final String SCHEME_EMPTY = "";   

    /**
     * Holds the most recent publish-permission request; checkPublishPermission and performPublish
     * replace it on each call.
     */
    static Session.NewPermissionsRequest newPermissionsRequest;

    /**
     * Together with the two fields below, this describes at most one deferred status update;
     * setPendingAction writes all three together.
     */
    private static PendingAction pendingAction = PendingAction.NONE;

    private static String pendingActionMessageUrl;
    private static String pendingActionKey;
    /**
     * Passed as the tags argument of Request.newStatusUpdateRequest, together with place, in
     * postStatusUpdate.
     */
    private static List<GraphUser> tags;

    private static GraphPlace place;

    /**
     * One-shot marker: the invitable-friends fetch is waiting for a permission result, and the
     * next call() consumes it.
     */
    boolean pendingInvitableFriendList;

    /**
     * Same as pendingInvitableFriendList, for the in-app friends fetch; call() checks the
     * invitable flag first.
     */
    boolean pendingInAppFriendList;

    /**
     * Codes passed as the first argument of haxeOnEvent, one per kind of result; native code tells
     * events apart by these values.
     */
    final static int EVENT_SESSION_STATE = 0;
    final static int EVENT_INVITE_LIST = 1;
    final static int EVENT_APPREQUEST = 2;
    final static int EVENT_PUBLISHPERMISSION = 3;
    final static int EVENT_PUBLISHSUCCESS = 4;
    final static int EVENT_INAPP_LIST = 5;

    public static void init (Activity activity, Bundle savedInstanceState) {
        I = new Facebook(activity, savedInstanceState);
    }

    /**
     * Installs an active Session only when none exists, trying the saved-state bundle before
     * creating a fresh one.
     */
    Facebook (Activity activity, Bundle savedInstanceState) {
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(activity, null, this, savedInstanceState);
            }
            if (session == null) {
                session = new Session(activity);
            }
            Session.setActiveSession(session);
            // CREATED_TOKEN_LOADED means a cached token was found, so the session is opened for
            // read at once without login UI, and this object gets the state change.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(activity).setCallback(this));
            }
        }
    }

    /**
     * Pairs with onStop: while the activity is started, status changes of the active session reach
     * call().
     */
    public void onStart () {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(this);
        }
    }

    /**
     * Removes the callback added in onStart; the active session must be the same one, or the
     * removal has no effect.
     */
    public void onStop () {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(this);
        }
    }

    /**
     * Must be forwarded from the activity so the SDK can finish a login or permission flow it
     * started with startActivityForResult.
     */
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(GameActivity.getInstance(), requestCode, resultCode, data);
        }
    }

    /**
     * Lets the constructor restore the session from this bundle after the activity is recreated.
     */
    public void onSaveInstanceState (Bundle outState) {
        Session session = Session.getActiveSession();
        if (session != null) {
            Session.saveSession(session, outState);
        }
    }

    /**
     * Each status change takes exactly one branch: a pending friend-list flag wins over the
     * session-state event, so a change that only answers a permission request is not reported as
     * EVENT_SESSION_STATE.
     */
    public void call (Session session, final SessionState state, Exception exception) {
        // The flag is cleared before the permission check, so a denied permission drops the fetch
        // rather than asking again.
        if (pendingInvitableFriendList) {
            pendingInvitableFriendList = false;
            if (hasPermission("user_friends")) {
                getInvitableFriendList();
            }
        } else if (pendingInAppFriendList) {
            pendingInAppFriendList = false;
            if (hasPermission("user_friends")) {
                getInAppFriendList();
            }
        } else {
            // The state name, for example "OPENED" or "CLOSED_LOGIN_FAILED", is sent as the
            // message text.
            GameActivity.I.postAsyncEvent(new AsyncEvent() {
                public void handleAsync () {
                    haxeOnEvent(EVENT_SESSION_STATE, state.toString());
                }
            });
        }
    }

    /**
     * Needs an opened session as well as the permission; any exception thrown by the SDK counts as
     * not granted.
     */
    private boolean hasPermission (String permission) {
        try {
            Session session = Session.getActiveSession();
            return (session != null && session.isOpened() && session.getPermissions().contains(permission));
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Returns true only when it has asked for permissions, so the caller waits for call(); returns
     * false when all are held, when the array is empty, or when an exception occurs.
     */
    private boolean requestNewPermissions (String[] permissions) {
        try {
            boolean allGiven = true;
            for (String perm : permissions) {
                if (!hasPermission(perm)) {
                    allGiven = false;
                    break;
                }
            }
            // Example: {"user_friends"} already granted leaves allGiven true, so the method
            // returns false and the caller fetches at once.
            if (allGiven == true) {
                return false;
            } else {
                // Asks for read permissions on the active session; the answer arrives as a status
                // change in call().
                Session session = Session.getActiveSession();
                session.requestNewReadPermissions(new Session.NewPermissionsRequest(
                    GameActivity.getInstance(), Arrays.asList(permissions)));
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Implemented natively; receives one of the EVENT_ codes and a text payload.
     */
    public static native void haxeOnEvent(final int type, final String message);

    /**
     * strPermissions is a comma-separated list, for example "email,publish_actions"; it is split
     * without trimming, so a space after a comma stays part of the name.
     */
    public static void login (final String strPermissions) {
        Log.i(TAG, "Logging in");
        GameActivity.I.runOnUiThread(new Runnable() {
            public void run () {
                Session session = Session.getActiveSession();
                // An opened or closed session is reopened through openActiveSession with login UI
                // allowed; the requested permissions are not used on this path.
                if (session != null && (session.isOpened() || session.isClosed())) {
                    Session.openActiveSession(GameActivity.I, true, Facebook.I);
                } else {
                    Session.OpenRequest request = new Session.OpenRequest(GameActivity.I).setCallback(Facebook.I);
                    List permissions;
                    if (strPermissions != null) {
                        // With null strPermissions no permissions are set on the request and the
                        // session opens for read.
                        String[] permArray = strPermissions.split(",");
                        request = request.setPermissions(permArray);
                        permissions = Arrays.asList(permArray);
                    } else {
                        permissions = Collections.emptyList();
                    }
                    // Example: "email,publish_actions" contains the exact publish name, so the
                    // session opens for publish; "email,user_friends" opens for read.
                    if (permissions.contains(PUBLISH_PERMISSION)) {
                        session.openForPublish(request);
                    } else {
                        session.openForRead(request);
                    }
                }
            }
        });
    }

    /**
     * Closes and clears cached tokens only if the session is not already closed.
     */
    public static void logout () {
        GameActivity.I.runOnUiThread(new Runnable() {
            public void run () {
                Session session = Session.getActiveSession();
                if (session != null && !session.isClosed()) {
                    session.closeAndClearTokenInformation();
                }
                // The fresh session is neither opened nor closed, so the next login goes through
                // the OpenRequest branch that applies the requested permissions.
                Session.setActiveSession(new Session(GameActivity.I));
            }
        });
    }

    /**
     * Returns null unless the active session is opened.
     */
    public static String getAccessToken () {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            return session.getAccessToken();
        }
        return null;
    }

    /**
     * Either defers until call() after asking for "user_friends", or requests up to 250 invitable
     * friends with 128x128 pictures and sends their JSON array as EVENT_INVITE_LIST.
     */
    public static void getInvitableFriendList () {
        GameActivity.I.runOnUiThread(new Runnable() {
            public void run () {
                try {
                    // A true result means a permission dialog is open, so the flag lets call()
                    // restart this method once.
                    if (I.requestNewPermissions(new String[]{"user_friends"})) {
                        I.pendingInvitableFriendList = true;
                    } else {
                        final int limit = 250;
                        Bundle bundle = new Bundle(1);
                        bundle.putString("limit", String.valueOf(limit));
                        bundle.putString("fields", "name,picture.width(128).height(128)");
                        new Request(Session.getActiveSession(),
                            "me/invitable_friends", bundle,
                            HttpMethod.GET, new Request.Callback() {
                            public void onCompleted(final Response response) {
                                // A one-element array lets the inner event read a value set inside
                                // the try block; if the response has no graph object or "data"
                                // array, the event carries null.
                                final String[] json = new String[1];
                                try {
                                    json[0] = response.getGraphObject().getInnerJSONObject()
                                        .getJSONArray("data").toString();
                                } catch (Exception ignored) {}
                                GameActivity.I.postAsyncEvent(new AsyncEvent() {
                                    public void handleAsync () {
                                        haxeOnEvent(EVENT_INVITE_LIST, json[0]);
                                    }
                                });
                            }
                        }).executeAsync();
                    }
                } catch (Exception ignored) {}
            }
        });
    } 

    /**
     * Same flow as getInvitableFriendList against "me/friends", with pendingInAppFriendList as the
     * flag and EVENT_INAPP_LIST as the event.
     */
    public static void getInAppFriendList () {
        GameActivity.I.runOnUiThread(new Runnable() {
            public void run () {
                try {
                    if (I.requestNewPermissions(new String[]{"user_friends"})) {
                        I.pendingInAppFriendList = true;
                    } else {
                        final int limit = 250;
                        Bundle bundle = new Bundle(1);
                        bundle.putString("limit", String.valueOf(limit));
                        bundle.putString("fields", "name,picture.width(128).height(128)");
                        new Request(Session.getActiveSession(),
                            "me/friends", bundle,
                            HttpMethod.GET, new Request.Callback() {
                            public void onCompleted(final Response response) {
                                final String[] json = new String[1];
                                try {
                                    json[0] = response.getGraphObject().getInnerJSONObject()
                                        .getJSONArray("data").toString();
                                } catch (Exception ignored) {}
                                GameActivity.I.postAsyncEvent(new AsyncEvent() {
                                    public void handleAsync () {
                                        haxeOnEvent(EVENT_INAPP_LIST, json[0]);
                                    }
                                });
                            }
                        }).executeAsync();
                    }
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Builds the "apprequests" web dialog for the active session; params holds title, message and
     * optional recipients.
     */
    private static WebDialog createRequestDialog (Bundle params) {
        return new WebDialog.Builder(GameActivity.getInstance(), Session.getActiveSession(), 
            "apprequests", params).setOnCompleteListener(new WebDialog.OnCompleteListener() {
                public void onComplete (Bundle values, FacebookException error) {
                    // An error, or a result without a "request" id, returns without any event, so
                    // native code hears only about a sent request.
                    if ((error != null) || (values.getString("request") == null)) {
                        return;
                    }
                    GameActivity.I.postAsyncEvent(new AsyncEvent() {
                        public void handleAsync () {
                            haxeOnEvent(EVENT_APPREQUEST, "success");
                        }
                    });
                }
            }).build();
    }

    /**
     * to, when given, is put into the dialog's "to" parameter; null leaves it out.
     */
    public static void sendApplicationRequest (final String to, final String title, final String message) {
        GameActivity.I.runOnUiThread(new Runnable() {
            public void run () {
                Bundle params = new Bundle();
                params.putString("title", title);
                params.putString("message", message);
                // Passes "frictionless" as "1" in the dialog parameters.
                params.putString("frictionless", "1");
                if (to != null) {
                    params.putString("to", to);
                }
                createRequestDialog(params).show();
            }
        });
    }

    /**
     * Logs s at warning level under the "Facebook" tag.
     */
    public static void trace (String s) {
        Log.w(TAG, s);
    }

    /**
     * Three outcomes: publish permission already held only logs; an opened session without it asks
     * for it through newPermissionsCallback; otherwise a login with "publish_actions" is started.
     */
    public static void checkPublishPermission () {
        Log.i(TAG, "Checking publish permission");
        Session session = Session.getActiveSession();
        if (session != null) {
            Log.i(TAG, "Session is not null");
            if (hasPublishPermission()) {
                Log.i(TAG, "Has publish permission");
            } else if (session.isOpened()) {
                Log.i(TAG, "Session is open but has no publish permission");
                newPermissionsRequest = new Session.NewPermissionsRequest(GameActivity.getInstance(), PUBLISH_PERMISSION);
                newPermissionsRequest.setCallback(newPermissionsCallback);
                session.requestNewPublishPermissions(newPermissionsRequest);
            } else {
                login(PUBLISH_PERMISSION);
            }
        } else {
            login(PUBLISH_PERMISSION);
        }
    }

    /**
     * Records the post first, so it can run either now or from newPermissionsCallback after the
     * user grants permission.
     */
    public static void performPublish (String messageURL, String key) {
        Session session = Session.getActiveSession();
        if (session != null) {
            // An empty or null key or URL clears the pending state instead, and
            // handlePendingAction then posts nothing.
            setPendingAction(PendingAction.POST_STATUS_UPDATE, key, messageURL);
            if (hasPublishPermission()) {
                handlePendingAction();
            } else if (session.isOpened()) {
                // If the session is neither opened nor holding the permission, the post stays
                // recorded and no request is made here.
                newPermissionsRequest = new Session.NewPermissionsRequest(GameActivity.getInstance(), PUBLISH_PERMISSION);
                newPermissionsRequest.setCallback(newPermissionsCallback);
                session.requestNewPublishPermissions(newPermissionsRequest);
            }
        }
    }

    /**
     * Unlike hasPermission, this does not require the session to be opened.
     */
    public static boolean hasPublishPermission () {
        Session session = Session.getActiveSession();
        return session != null && session.getPermissions().contains(PUBLISH_PERMISSION);
    }

    /**
     * Receives the result of a publish-permission request: a grant runs the pending post and
     * reports "ACCEPT"; anything else clears the pending post and reports "DENY".
     */
    private static Session.StatusCallback newPermissionsCallback = new Session.StatusCallback() {
        public void call (Session session, SessionState state, Exception exception) {
            // All three conditions must hold: no exception, an opened session, and
            // "publish_actions" in its permissions.
            if (exception == null && session.isOpened() && session.getPermissions().contains(PUBLISH_PERMISSION)) {
                handlePendingAction();
                GameActivity.I.postAsyncEvent(new AsyncEvent() {
                    public void handleAsync () {
                        haxeOnEvent(EVENT_PUBLISHPERMISSION, "ACCEPT");
                    }
                });
            } else {
                setPendingAction(PendingAction.NONE, null, null);
                GameActivity.I.postAsyncEvent(new AsyncEvent() {
                    public void handleAsync () {
                        haxeOnEvent(EVENT_PUBLISHPERMISSION, "DENY");
                    }
                });
            }
        }
    };

    /**
     * Copies the pending values and clears them before posting, so one grant posts at most once,
     * and a new pending post set by postStatusUpdate is not wiped afterwards.
     */
    private static void handlePendingAction () {
        PendingAction previouslyPendingAction = pendingAction;
        final String previousActionMessageUrl = pendingActionMessageUrl;
        final String previousActionKey = pendingActionKey;
        setPendingAction(PendingAction.NONE, null, null);
        switch (previouslyPendingAction) {
            case POST_STATUS_UPDATE:
                postStatusUpdate(previousActionMessageUrl, previousActionKey);
                break;
            default:
                break;
        }
    }

    /**
     * Stores a post only when both key and url are non-empty; every other input, including NONE,
     * leaves all three fields cleared.
     */
    private static void setPendingAction (PendingAction action, String key, String url) {
        if (action == PendingAction.NONE) {
            pendingAction = PendingAction.NONE;
            pendingActionKey = null;
            pendingActionMessageUrl = null;
        } else if (action == PendingAction.POST_STATUS_UPDATE && key != null && !key.isEmpty() && url != null && !url.isEmpty()) {
            pendingAction = action;
            pendingActionKey = key;
            pendingActionMessageUrl = url;
        } else {
            pendingAction = PendingAction.NONE;
            pendingActionKey = null;
            pendingActionMessageUrl = null;
        }
    }

    /**
     * Posts to the user's own feed only, with no pages.
     */
    public static void postStatusUpdate (String messageURL, String key) {
        postStatusUpdate (messageURL, key, null);
    }
        
    /**
     * pages is a comma-separated list of page ids, for example "111,222"; each gets its own post
     * to "111/feed" and "222/feed" with messageURL as the message, in addition to the status
     * update.
     */
    public static void postStatusUpdate (final String messageURL, final String key, final String pages) {
        GameActivity.I.runOnUiThread(new Runnable() {
            public void run () {
                Session session = Session.getActiveSession();
                if (session == null) {
                    return;
                }
                // Without publish permission the post is only stored as pending; it runs later
                // when handlePendingAction is called.
                if (hasPublishPermission()) {
                    Request request = Request.newStatusUpdateRequest(Session.getActiveSession(), messageURL, place, tags, new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            // Reports EVENT_PUBLISHSUCCESS with the caller's key; failed requests
                            // send nothing.
                            showPublishResult(key, response.getGraphObject(), response.getError());
                        }
                    });
                    request.executeAsync();

                    Log.i(TAG, "Pages are: " + pages);
                    if (pages != null && pages.length() > 0) {
                        final String[] pageArr = pages.split(",");
                        for (String pageId : pageArr) {
                            Log.i(TAG, "Publishing on page: " + pageId);
                            
                            // Each page post reports under the key "sharePhotoOnPage", so native
                            // code cannot tell which page succeeded.
                            String endpoint = pageId + "/feed";
                            GraphObject obj2 = GraphObject.Factory.create();
                            obj2.setProperty("message", messageURL);
                            Request pageReq = Request.newPostRequest(Session.getActiveSession(), endpoint, obj2, new Request.Callback() {
                                @Override
                                public void onCompleted (Response response) {
                                    showPublishResult("sharePhotoOnPage", response.getGraphObject(), response.getError());
                                    Log.i(TAG, "postToPage, id:" + pageId + " result: " + response);
                                }
                            });
                            pageReq.executeAsync();
                        }
                    }
                } else {
                    setPendingAction(PendingAction.POST_STATUS_UPDATE, key, messageURL);
                }
            }
        });
    }

    /**
     * Sends an event only on success; result is not read. Unlike other results, this calls
     * haxeOnEvent directly rather than through postAsyncEvent.
     */
    private static void showPublishResult (String key, GraphObject result, FacebookRequestError error) {
        if (error == null) {
            haxeOnEvent(EVENT_PUBLISHSUCCESS, key);
        }
    }

    public static void uploadPhoto (final String uri, final String message) {
        uploadPhoto(uri, message, null, false);
    }

    public static void uploadPhoto (final String uri, final String message, boolean noStory) {
        uploadPhoto(uri, message, null, noStory);
    }

    /**
     * A remote http or https URI is sent as the "url" parameter to "me/photos"; an empty, "file"
     * or missing scheme uploads the local file; any other scheme is logged and dropped. cb
     * replaces the default callback, which reports "sharePhoto".
     */
    public static void uploadPhoto (final String uri, final String message,
                                    final Request.Callback cb, final boolean noStory) {
        GameActivity.I.runOnUiThread(new Runnable() {
            public void run () {
                Session session = Session.getActiveSession();
                if (session == null) {
                    Log.e(TAG, "Session is null");
                    return;
                }
                try {
                    Request request;
                    Uri resourceUri = Uri.parse(uri);
                    String scheme = resourceUri.getScheme();
                    // The default callback reports success under "sharePhoto"; sharePhoto passes
                    // its own callback to post the photo on to feeds.
                    Request.Callback callback = (cb == null ? new Request.Callback() {
                        public void onCompleted (Response response) {
                            Log.i(TAG, "Response: " + response);
                            showPublishResult("sharePhoto", response.getGraphObject(), response.getError());
                        }
                    } : cb);
                    if (SCHEME_HTTP.equals(scheme) || SCHEME_HTTPS.equals(scheme)) {
                        Log.i(TAG, "Uri has http[s] scheme. Setting the url parameter");
                        Bundle params = new Bundle();
                        params.putString("url", uri);
                        request = new Request(session, "me/photos", params, HttpMethod.POST, callback);
                    } else if ((SCHEME_EMPTY.equals(scheme)) || (SCHEME_FILE.equals(scheme)) || scheme == null) {
                        Log.i(TAG, "The resource uri points is a file. Setting the source parameter");
                        File file = new File(resourceUri.getPath());
                        // newUploadPhotoRequest can throw FileNotFoundException, which the catch
                        // below logs without sending any event.
                        request = Request.newUploadPhotoRequest(session, file, callback);
                    } else {
                        Log.e(TAG, "Inappropriate scheme: " + scheme);
                        return;
                    }
                    // The options are added to the request's own parameter bundle after it is
                    // built, so both branches get "caption" and, when asked, "no_story".
                    Bundle params = request.getParameters();
                    if (noStory) {
                        params.putBoolean("no_story", true);
                    }
                    params.putString("caption", message);
                    Log.i(TAG, "Request: " + request.toString());
                    request.executeAsync();
                } catch (FileNotFoundException e) {
                    Log.e(TAG, String.format("Can't post photo to Facebook. File: %s", uri), e);
                }
            }
        });
    }

    /**
     * Uploads with no_story set, then uses the returned photo id as "object_attachment" in a post
     * to "me/feed" and to each comma-separated page id in pages.
     */
    public static void sharePhoto (final String uri, final String message, final String pages) {
        uploadPhoto(uri, message, new Request.Callback() {
            @Override
            public void onCompleted (Response response) {
                try {
                    Log.i(TAG, "Response, gObj: " + response.getGraphObject());
                    // A missing graph object or "id" throws, is logged below, and no feed or page
                    // post is made.
                    JSONObject resp = response.getGraphObject().getInnerJSONObject();
                    Log.i(TAG, "Response, json: " + resp);
                    String id = resp.getString("id");
                    Log.i(TAG, "Id is:" + id);
                    GraphObject obj = GraphObject.Factory.create();
                    obj.setProperty("message", message);
                    // Attaches the uploaded photo to the feed post by its id.
                    obj.setProperty("object_attachment", id);
                    Request req = Request.newPostRequest(Session.getActiveSession(), "me/feed", obj, new Request.Callback() {
                        @Override
                        public void onCompleted (Response response) {
                            showPublishResult("sharePhoto", response.getGraphObject(), response.getError());
                        }
                    });
                    req.executeAsync();

                    Log.i(TAG, "Pages are: " + pages);
                    // Page posts start without waiting for the "me/feed" result; each reports
                    // under "sharePhotoOnPage".
                    if (pages != null && pages.length() > 0) {
                        final String[] pageArr = pages.split(",");
                        for (String pageId : pageArr) {
                            Log.i(TAG, "Publishing on page: " + pageId);
                            
                            String endpoint = pageId + "/feed";
                            GraphObject obj2 = GraphObject.Factory.create();
                            obj2.setProperty("message", message);
                            obj2.setProperty("object_attachment", id);
                            Request pageReq = Request.newPostRequest(Session.getActiveSession(), endpoint, obj2, new Request.Callback() {
                                @Override
                                public void onCompleted (Response response) {
                                    showPublishResult("sharePhotoOnPage", response.getGraphObject(), response.getError());
                                    Log.i(TAG, "sharePhotoOnPage, id:" + pageId + " result: " + response);
                                }
                            });
                            pageReq.executeAsync();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Facebook exception", e);
                }
            }
        }, true);
    }

    /**
     * Builds the request on the calling thread, reading a local image fully into memory as
     * "source", and only runs executeAsync on the UI thread; the result is only logged, with no
     * event.
     */
    public static void sharePhotoOnGroupWall (final String uri, final String message, final String groupId) {
        Uri resourceUri = Uri.parse(uri);
        Session session = Session.getActiveSession();
        Bundle params = new Bundle();
        String scheme = resourceUri.getScheme();
        if (SCHEME_HTTP.equals(scheme) || SCHEME_HTTPS.equals(scheme)) {
            params.putString("url", uri);
        } else if ((SCHEME_EMPTY.equals(scheme)) || (SCHEME_FILE.equals(scheme))) {
            // Unlike uploadPhoto, a null scheme does not reach this branch and is rejected as
            // "Inappropriate scheme: null".
            String path = resourceUri.getPath();
            File file = new File(path);
            byte[] bytes;
            // try-with-resources closes the stream, and a read failure returns before any request
            // is built.
            try (FileInputStream is = new FileInputStream(file)) {
                bytes = IOUtils.toByteArray(is);
            } catch (IOException e1) {
                Log.e(TAG, "Error while uploading photo to Facebook.", e1);
                return;
            }
            params.putByteArray("source", bytes);
        } else {
            Log.e(TAG, "Inappropriate scheme: " + scheme);
            return;
        }
        params.putString("message", message);
        Request.Callback callback = new Request.Callback() {
            public void onCompleted (Response response) {
            	Log.i(TAG, "Response: " + response);
            }
        };
        // The endpoint is groupId + "/photos", posted with the active session as it is when this
        // line runs.
        final Request request = new Request(session, groupId + "/photos", params, HttpMethod.POST, callback);
        GameActivity.I.runOnUiThread(new Runnable() {
            public void run () {
                request.executeAsync();
            }
        });
    }
}
