// Stand-in for the Facebook SDK's AccessToken (see FacebookSdk): the token a login issued, for the
// user whose profile (id, name, email, picture) the login's result carried.
package com.facebook;

import android.os.Bundle;

public final class AccessToken {

    private final String token;
    private final Bundle user;

    public AccessToken(String token, Bundle user) {
        this.token = token;
        this.user = new Bundle(user);
    }

    public String getToken() {
        return token;
    }

    /** The user's fields, as the Graph API knows them for this token. */
    Bundle getUser() {
        return user;
    }
}
