// Stands in for the Facebook SDK's GraphRequest: the "me" request, answered from the profile
// the access token carries instead of from Facebook's servers.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /**
     * Answers with the asked "fields" the profile has (id, name, email, token_for_business), and
     * calls back on the main thread as the SDK does.
     */
    public void executeAsync() {
        final JSONObject me = new JSONObject();
        String fields = mParameters.getString("fields", "id,name");
        List<String> asked = Arrays.asList(fields.split(","));
        try {
            if (asked.contains("id"))
                me.put("id", mAccessToken.mUserId);
            if (asked.contains("name") && mAccessToken.mName != null)
                me.put("name", mAccessToken.mName);
            if (asked.contains("email") && mAccessToken.mEmail != null)
                me.put("email", mAccessToken.mEmail);
            // Here token_for_business is the access token itself; in the Graph API it is a
            // separate business-scoped id.
            if (asked.contains("token_for_business"))
                me.put("token_for_business", mAccessToken.mToken);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
