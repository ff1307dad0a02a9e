// Stand-in for Firebase Performance Monitoring (a Google service that can't be had here): one HTTP
// call's time, payload size and response code, logged when stopped.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;

public class HttpMetric {

    private final FirebasePerformance owner;
    private final String url;
    private final String method;
    private long startedAt = -1;
    private long payloadSize = -1;
    private int responseCode = 0;

    public HttpMetric(FirebasePerformance owner, String url, String method) {
        this.owner = owner;
        this.url = url;
        this.method = method;
    }

    public void start() {
        startedAt = SystemClock.elapsedRealtime();
    }

    public void setResponsePayloadSize(long bytes) {
        payloadSize = bytes;
    }

    public void setHttpResponseCode(int code) {
        responseCode = code;
    }

    public void stop() {
        if (startedAt < 0 || !owner.isPerformanceCollectionEnabled()) return;
        Log.i("FirebasePerformance", method + " " + url + " -> " + responseCode + ", "
                + (SystemClock.elapsedRealtime() - startedAt) + " ms, response payload " + payloadSize + " bytes");
        startedAt = -1;
    }
}
