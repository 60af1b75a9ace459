// Stand-in for the Facebook SDK's Request: a Graph API call answered on a background thread from the in-memory graph
// Request.GRAPH (path -> posted objects; tests may seed or read it). POST stores the parameters plus a new "id" and answers
// {"id"}; GET answers {"data": [...]} (honouring "limit"). Without an opened session: an error.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    public static final Map<String, List<JSONObject>> GRAPH = new HashMap<String, List<JSONObject>>();

    private static final AtomicLong nextId = new AtomicLong(100000000L);

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private GraphObject graphObject;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    /**
     * place and tags are ignored here; the SDK's version adds them to the post as the place id and
     * the tagged users.
     */
    public static Request newStatusUpdateRequest(Session session, String message, GraphPlace place, List<GraphUser> tags, Callback callback) {
        Bundle params = new Bundle();
        params.putString("message", message);
        return new Request(session, "me/feed", params, HttpMethod.POST, callback);
    }

    public static Request newPostRequest(Session session, String graphPath, GraphObject graphObject, Callback callback) {
        Request request = new Request(session, graphPath, null, HttpMethod.POST, callback);
        request.graphObject = graphObject;
        return request;
    }

    public static Request newUploadPhotoRequest(Session session, File file, Callback callback) throws FileNotFoundException {
        Bundle params = new Bundle();
        try {
            params.putByteArray("picture", Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw (FileNotFoundException) new FileNotFoundException(file.getPath()).initCause(e);
        }
        return new Request(session, "me/photos", params, HttpMethod.POST, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    /**
     * Returns nothing and calls back on the new thread; the SDK returns a RequestAsyncTask and
     * calls back on the main thread.
     */
    public void executeAsync() {
        new Thread(new Runnable() {
            public void run() {
                Response response = execute();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        }).start();
    }

    private Response execute() {
        // Fails here before touching the graph; the SDK sends a request without a token anyway and
        // leaves any error to the server.
        if (session == null || !session.isOpened()) {
            return new Response(null, new FacebookRequestError(190, "OAuthException",
                "An open session is required to call " + httpMethod + " " + graphPath));
        }
        try {
            JSONObject answer = new JSONObject();
            synchronized (GRAPH) {
                List<JSONObject> objects = GRAPH.get(graphPath);
                if (httpMethod == HttpMethod.POST) {
                    JSONObject posted = toJson();
                    String id = String.valueOf(nextId.incrementAndGet());
                    posted.put("id", id);
                    if (objects == null) {
                        objects = new ArrayList<JSONObject>();
                        GRAPH.put(graphPath, objects);
                    }
                    objects.add(posted);
                    answer.put("id", id);
                } else {
                    JSONArray data = new JSONArray();
                    int limit = Integer.parseInt(parameters.getString("limit", String.valueOf(Integer.MAX_VALUE)));
                    for (int i = 0; objects != null && i < objects.size() && i < limit; i++) {
                        data.put(objects.get(i));
                    }
                    answer.put("data", data);
                }
            }
            return new Response(GraphObject.Factory.create(answer), null);
        } catch (JSONException e) {
            return new Response(null, new FacebookRequestError(-1, "JSONException", e.getMessage()));
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (graphObject != null) {
            JSONObject inner = graphObject.getInnerJSONObject();
            for (Iterator<String> keys = inner.keys(); keys.hasNext(); ) {
                String key = keys.next();
                json.put(key, inner.get(key));
            }
        }
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            json.put(key, value instanceof byte[] ? ((byte[]) value).length : value);
        }
        return json;
    }

    @Override
    public String toString() {
        return "{Request: method: " + httpMethod + ", graphPath: " + graphPath + ", parameters: " + parameters
            + (graphObject != null ? ", graphObject: " + graphObject : "") + "}";
    }
}
