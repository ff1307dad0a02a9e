// Stand-in for Firebase Instance ID (a Google service that can't be had here): the service told when
// the token changes. The local token never changes, so onTokenRefresh runs only when a host calls it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
