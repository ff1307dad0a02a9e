// Stand-in for the Facebook SDK's LoginManager (see com.facebook.FacebookSdk). The login starts the
// Facebook app's login screen for a result (the host's part: tests hand it back). A result with
// the user's "id" (plus "name", "email", "picture") goes to the callback registered with the
// CallbackManager as a LoginResult, whose token is new and stands for that user; a cancelled one
// to onCancel, and one without a user to onError (with its "error" text).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class LoginManager {

    /** The request code of the login screen's result. */
    public static final int REQUEST_CODE = 0xface;
    /** The login screen: the Facebook app's, asked for the app id ("client_id") and the permissions ("scope"). */
    public static final String ACTION_LOGIN = "com.facebook.katana.LOGIN";

    private static final LoginManager instance = new LoginManager();

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<>();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (FacebookSdk.getApplicationId() == null) throw new FacebookException("The Facebook SDK has no app id");
        activity.startActivityForResult(new Intent(ACTION_LOGIN).setPackage("com.facebook.katana")
                .putExtra("client_id", FacebookSdk.getApplicationId())
                .putExtra("scope", TextUtils.join(",", permissions)), REQUEST_CODE);
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        callbacks.put(manager, callback);
    }

    /** Nothing to end: the stand-in keeps no session, every login asks the Facebook app again. */
    public void logOut() {
    }

    /** Called by the CallbackManager with each result the app hands it; true when it was the login's. */
    public boolean onActivityResult(CallbackManager manager, int requestCode, int resultCode, Intent data) {
        FacebookCallback<LoginResult> callback = callbacks.get(manager);
        if (requestCode != REQUEST_CODE || callback == null) return false;
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (data == null || TextUtils.isEmpty(data.getStringExtra("id"))) {
            callback.onError(new FacebookException(data == null ? "No login result" : data.getStringExtra("error")));
        } else {
            callback.onSuccess(new LoginResult(new AccessToken(UUID.randomUUID().toString(), data.getExtras())));
        }
        return true;
    }
}
