/*
 * Stand-in part of the live-query client (com.parse.livequery), which no registry serves: reaches
 * the package-private members of the Parse SDK that the client needs.
 */
package com.parse;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiveQueryBridge {
    private LiveQueryBridge() {
    }

    public static String applicationId() {
        return ParsePlugins.get().applicationId();
    }

    public static String sessionToken() {
        return ParseUser.getCurrentSessionToken();
    }

    /** The query's class name and where-clause, as the server's live-query protocol takes them. */
    public static JSONObject queryJson(ParseQuery<?> query) throws JSONException {
        JSONObject state = query.getBuilder().build().toJSON(PointerEncoder.get());
        JSONObject out = new JSONObject();
        out.put("className", state.getString("className"));
        out.put("where", state.optJSONObject("where") != null ? state.getJSONObject("where") : new JSONObject());
        return out;
    }

    /** The event's object as the registered subclass of its class. */
    public static <T extends ParseObject> T fromJson(JSONObject json) {
        return ParseObject.fromJSON(json, json.optString("className"), ParseDecoder.get());
    }
}
