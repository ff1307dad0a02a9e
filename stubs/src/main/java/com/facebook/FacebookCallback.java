// Stand-in for the Facebook SDK's login callback (see FacebookSdk): how the login's outcome reaches the app.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
