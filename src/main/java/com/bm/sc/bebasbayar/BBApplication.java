package com.bm.sc.bebasbayar;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.bm.sc.bebasbayar.handler.ExceptionHandler;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.facebook.FacebookSdk;

import java.lang.ref.WeakReference;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The application: sets the default font (Calligraphy, R.string.font_reguler), installs the crash
 * handler and the Facebook SDK (when an app id is configured), and keeps track of the activity in
 * front for getCurrentActivity(). When no screen of the app is visible any more (Home, another
 * app), a logged-in app is locked (prop:app:lock); BaseActivity then shows LockActivity on return.
 */
public class BBApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private final ExceptionHandler exceptionHandler = new ExceptionHandler();
    private int startedActivities = 0;
    private boolean resultPending = false;

    @Override
    public void onCreate() {
        super.onCreate();

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(getString(R.string.font_reguler))
                .setFontAttrId(uk.co.chrisjenx.calligraphy.R.attr.fontPath)
                .build());

        // The handler reports a crash through the activity set last (see onActivityResumed).
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

        String facebookAppId = getString(R.string.facebook_app_id);
        if (!facebookAppId.isEmpty()) {
            FacebookSdk.setApplicationId(facebookAppId);
            FacebookSdk.sdkInitialize(getApplicationContext());
        }

        registerActivityLifecycleCallbacks(this);
    }

    /**
     * The activity last created or resumed, while it is alive; null otherwise.
     */
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * Set by a screen that opens another screen for a result: waiting for another app's result
     * (camera, gallery, sign-in, scanner) is not leaving the app.
     */
    public void setResultPending(boolean pending) {
        resultPending = pending;
    }

    private void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        exceptionHandler.setActivity(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        setCurrentActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        resultPending = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities == 0 && !activity.isChangingConfigurations() && !resultPending) {
            AppSession session = new AppSession(activity);
            if (session.isSessionValid()) session.store(AppSession.PROPERTY_LOCK, "1");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
            exceptionHandler.setActivity(null);
        }
    }
}
