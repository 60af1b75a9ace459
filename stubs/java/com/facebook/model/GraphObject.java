// Stand-in for the Facebook SDK's GraphObject: a Graph API object backed by a JSONObject.
package com.facebook.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no getProperty, removeProperty or cast, which the SDK's GraphObject offers; values are read
 * through getInnerJSONObject.
 */
public interface GraphObject {
    JSONObject getInnerJSONObject();

    void setProperty(String name, Object value);

    final class Factory {
        private Factory() {}

        public static GraphObject create() {
            return create(new JSONObject());
        }

        public static GraphObject create(final JSONObject json) {
            return new GraphObject() {
                public JSONObject getInnerJSONObject() {
                    return json;
                }

                public void setProperty(String name, Object value) {
                    try {
                        json.put(name, value);
                    } catch (JSONException e) {
                        throw new IllegalArgumentException(e);
                    }
                }

                @Override
                public String toString() {
                    return "GraphObject" + json;
                }
            };
        }
    }
}
