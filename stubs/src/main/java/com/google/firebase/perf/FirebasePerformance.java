// Stand-in for Firebase Performance Monitoring (a Google service that can't be had here): HTTP metrics
// are written to the log while collection is enabled.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.HttpMetric;

public class FirebasePerformance {

    private static final FirebasePerformance instance = new FirebasePerformance();
    private volatile boolean enabled = true;

    public static FirebasePerformance getInstance() {
        return instance;
    }

    public void setPerformanceCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPerformanceCollectionEnabled() {
        return enabled;
    }

    public HttpMetric newHttpMetric(String url, String httpMethod) {
        return new HttpMetric(this, url, httpMethod);
    }
}
