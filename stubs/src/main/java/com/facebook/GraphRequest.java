// Stand-in for the Facebook SDK's GraphRequest (see FacebookSdk): the "me" request answers, on the
// main thread, with the requested fields of the user the token was issued for (picture as
// picture.data.url, as the Graph API nests it); fields the user's profile lacks are left out.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me(), new GraphResponse());
            }
        });
    }

    private JSONObject me() {
        Bundle user = accessToken.getUser();
        JSONObject me = new JSONObject();
        try {
            // "picture.type(large)" asks for the field "picture"
            for (String field : parameters.getString("fields", "id,name").split(",")) {
                String name = field.trim().split("[.(]")[0];
                String value = user.getString(name);
                if (value == null) continue;
                me.put(name, name.equals("picture")
                        ? new JSONObject().put("data", new JSONObject().put("url", value)) : value);
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return me;
    }
}
