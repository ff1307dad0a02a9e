/*
 * Runs the app's startup sequence on top of an AppIntro2 slide pager, beginning with a single
 * splash slide and appending permission, version and intro-image slides only when checks call for
 * them. Each slide fragment reports back through afterIntroFragmentStarted, which picks the next
 * step by fragment type: Play Services check, then permissions, then a remote-config fetch plus
 * server configuration request, then version and intro checks. The is_*_added flags and
 * play_service_state survive recreation through the saved bundle (or the launch intent's extras)
 * so slides are not appended twice. When nothing more is needed, asyncLaunchMain resolves dynamic
 * links, deep-link paths and campaign referrers and moves to the chosen activity.
 */
package com.bm.sc.bebasbayar.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.FrameLayout;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.FirebaseHelper;
import com.bm.sc.bebasbayar.helper.ShowcaseHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.mp.ApiMpMessageWrapper;
import com.bm.sc.bebasbayar.service.BBFirebaseRegisterService;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.setting.MenuConfig;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.setting.session.FirebaseSession;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.bebasbayar.ui.fragment.intro.BaseIntroFragment;
import com.bm.sc.bebasbayar.ui.fragment.intro.IntroEndFragment;
import com.bm.sc.bebasbayar.ui.fragment.intro.IntroImageFragment;
import com.bm.sc.bebasbayar.ui.fragment.intro.IntroPermissionFragment;
import com.bm.sc.bebasbayar.ui.fragment.intro.IntroSplashFragment;
import com.bm.sc.bebasbayar.ui.fragment.intro.IntroVersionFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Mapper;
import com.github.paolorotolo.appintro.AppIntro2;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The IntroListener callbacks from every slide fragment converge here, so adding a new slide type
 * means adding a branch to afterIntroFragmentStarted.
 */
public class IntroActivity extends AppIntro2 implements BaseIntroFragment.IntroListener {
    /**
     * Used as a request code only internally: the Play Services result is fed straight into
     * onActivityResult with this code rather than coming back from a launched activity.
     */
    private final int REQUEST_CODE_GOOGLE_PLAY_SERVICES = 1972;
    private final int REQUEST_CODE_SPLASH = 1976;
    private final String CHK_CONF = "chk:conf";
    private final String CHK_PLAY_SVC = "play:svc";
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; onCreate also reads them from the
     * launch intent's extras, so a caller can pre-mark slides as already added or Play Services as
     * already checked.
     */
    private final String ADD_INTRO = "add:intro";
    private final String ADD_PERM = "add:perm";
    private final String ADD_VERSION = "add:version";
    /**
     * When the launching intent carries this extra as true, onCreate shows the generic error toast
     * before the splash appears.
     */
    public static final String CRASH_TAG = "has:crashed";

    private DataSession dataSession;
    private ConfigSession configSession;
    /**
     * is_conf_checked is not saved in the bundle, so after recreation the server configuration
     * request runs again.
     */
    private boolean is_conf_checked = false, is_intro_added = false, is_perm_added = false, is_version_added = false;
    /**
     * Compared against the stored prop:conf:app:minversioncode; a stored minimum above this value
     * makes checkAppVersionEndorsement add the version slide.
     */
    private final int VCODE = 73;
    private IntroSplashFragment introSplash;
    /**
     * Stays 0 until the Play Services callback runs, which sets it to 1; any nonzero value makes
     * the splash skip the background check and replay this value into onActivityResult.
     */
    private byte play_service_state = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the process-wide default locale to Indonesian, which affects locale-sensitive
        // formatting done afterwards.
        Locale.setDefault(new Locale("id"));
        // Saved state wins over intent extras; the extras are read only on a fresh start, when
        // there is no saved bundle.
        if (savedInstanceState != null) {
            is_intro_added = savedInstanceState.getBoolean(ADD_INTRO, is_intro_added);
            is_perm_added = savedInstanceState.getBoolean(ADD_PERM, is_perm_added);
            is_version_added = savedInstanceState.getBoolean(ADD_VERSION, is_version_added);
            play_service_state = savedInstanceState.getByte(CHK_PLAY_SVC, play_service_state);
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                is_intro_added = bundle.getBoolean(ADD_INTRO, is_intro_added);
                is_perm_added = bundle.getBoolean(ADD_PERM, is_perm_added);
                is_version_added = bundle.getBoolean(ADD_VERSION, is_version_added);
                play_service_state = bundle.getByte(CHK_PLAY_SVC, play_service_state);
            }
        }
        dataSession = new DataSession(this);
        configSession = new ConfigSession(this);
        // The splash is always slide 0; its parse_cfg argument is true when an earlier run stored
        // "1" at the end of the intro.
        introSplash = (IntroSplashFragment) IntroSplashFragment.instantiate(getApplicationContext(), IntroSplashFragment.class.getName());
        Bundle args = new Bundle();
        args.putBoolean("parse_cfg", dataSession.retrieve("prop:temp:intro:shown").equals("1"));
        introSplash.setArguments(args);
        introSplash.setIntroListener(this);
        if (getIntent().getBooleanExtra(CRASH_TAG, false)) {
            Affinity.toast(this, getString(R.string.error_app_common));
        }
        addSlide(introSplash);
        // With skip hidden and the progress button disabled, moving between slides happens through
        // the pager calls in this class and the fragments' callbacks.
        showSkipButton(false);
        setProgressButtonEnabled(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent matters because the launch path later reads getIntent().getData()
        // and the intent's extras; without this, a new deep link delivered to a running instance
        // would be ignored.
        setIntent(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font settings apply to views inflated
        // here.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Persists the slide flags and Play Services state so the checks after recreation know
        // which slides already exist.
        savedInstanceState.putBoolean(ADD_INTRO, is_intro_added);
        savedInstanceState.putBoolean(ADD_PERM, is_perm_added);
        savedInstanceState.putBoolean(ADD_VERSION, is_version_added);
        savedInstanceState.putByte(CHK_PLAY_SVC, play_service_state);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void afterIntroFragmentStarted(BaseIntroFragment fragment, Object data) {
        if (fragment instanceof IntroImageFragment) {
            // onSlideChanged is called by hand because this advance is programmatic, keeping
            // AppIntro2's slide bookkeeping in step.
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            onSlideChanged(fragment, null);
        } else if (fragment instanceof IntroEndFragment) {
            dataSession.store("prop:temp:intro:shown", "1");
            // Index 0 false disables the login showcase and index 1 false the home showcase;
            // shorter arrays leave the rest alone. For example {true, false} disables only the
            // home showcase.
            if(data instanceof boolean[]) {
                boolean[] show_tips = (boolean[]) data;
                if(show_tips.length > 0 && !show_tips[0]) ShowcaseHelper.disableLoginShowcase(this);
                if(show_tips.length > 1 && !show_tips[1]) ShowcaseHelper.disableHomeShowcase(this);
            }
            new asyncLaunchMain(this).execute(getIntent().getData());
        } else if (fragment instanceof IntroVersionFragment) {
            // Intro slides are appended after the version slide, so when they exist the next page
            // is the first intro image.
            if (is_intro_added) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                onSlideChanged(fragment, null);
            } else {
                // When checkIntroRequired returns true it has just appended the intro slides and
                // the activity stays open; only when no intro is needed does it launch the next
                // screen.
                if (!checkIntroRequired()) {
                    new asyncLaunchMain(this).execute(getIntent().getData());
                }
            }
        } else if (fragment instanceof IntroPermissionFragment) {
            checkServerConfiguration();
        } else if (fragment instanceof IntroSplashFragment) {
            if (play_service_state == 0) {
                asyncCheckPlayService async = new asyncCheckPlayService(this);
                async.setCallback(new BBCallback<Byte>() {
                    @Override
                    public void do_callback(int selectionResult, Byte result) {
                        // Set to 1 before replaying, so a later start of the splash skips the
                        // background check, even when the check's result was not 1.
                        play_service_state = 1;
                        // The registration service starts only for result 1; other results still
                        // continue into onActivityResult, which shows a warning.
                        if(result == 1) {
                            Intent intent = new Intent(IntroActivity.this, BBFirebaseRegisterService.class);
                            startService(intent);
                        }
                        onActivityResult(REQUEST_CODE_GOOGLE_PLAY_SERVICES, result, null);
                    }
                });
                async.execute();
            } else {
                // Already checked in this instance or a saved one: hide the swipe hint and
                // continue with the stored state.
                introSplash.setSwipeInfoVisible(false);
                onActivityResult(REQUEST_CODE_GOOGLE_PLAY_SERVICES, play_service_state, null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 1 continues at once; any other result shows a warning dialog and continues the
        // same way after it is dismissed, so startup is not blocked by a Play Services problem.
        if (requestCode == REQUEST_CODE_GOOGLE_PLAY_SERVICES) {
            Log.e("SPLASH", "activity res rc gp " + resultCode);
            introSplash.setProgressVisible(false);
            if (resultCode == 1) {
                // When checkPermissionRequired returns true, the configuration check is left to
                // the permission slide's callback; otherwise it runs now.
                if (!checkPermissionRequired()) checkServerConfiguration();
            } else {
                // Result code 3 selects the outdated-store message; every other non-1 code selects
                // the invalid-store message.
                int warning = resultCode == 3 ?
                        R.string.error_outdated_play_store : R.string.error_invalid_play_store;
                Affinity.info(this, 2, getString(R.string.title_warning),
                        getString(warning), new BBCallback<Boolean>() {
                            @Override
                            public void do_callback(int selectionResult, Boolean result) {
                                if (!checkPermissionRequired()) checkServerConfiguration();
                            }
                        });
            }
        } else {
            // Any other request code goes to AppIntro2's own handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Slides added after the pager is built leave the indicator with the old count, so it is
     * rebuilt from fragments.size(); nothing happens when mController is null.
     */
    private void updateIndicator() {
        if (mController != null) {
            slidesNumber = fragments.size();
            if (ApiConfig.isLoggable())
                Log.e(getClass().getName(), "Slide Count? " + slidesNumber);
            FrameLayout indicator = (FrameLayout) findViewById(R.id.indicator_container);
            // Old indicator views are cleared first so only one indicator is shown after each
            // rebuild.
            indicator.removeAllViews();
            indicator.addView(mController.newInstance(this));
            mController.initialize(slidesNumber);
        }
    }

    @TargetApi(23)
    private boolean checkPermissionRequired() {
        // Below API 23 this is always false; on 23 and above any one of the three permissions
        // missing makes it true.
        boolean perm_required = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (!Affinity.isPermissionGranted(this, "android.permission.READ_PHONE_STATE") ||
                !Affinity.isPermissionGranted(this, "android.permission.READ_EXTERNAL_STORAGE") ||
                !Affinity.isPermissionGranted(this, "android.permission.WRITE_EXTERNAL_STORAGE"));
        if (ApiConfig.isLoggable())
            Log.e(getClass().getName(), "Permission Required? " + perm_required);
        if (perm_required) {
            introSplash.setSwipeInfoVisible(true);
            // The swipe hint is shown on every call with missing permissions, but the slide is
            // appended at most once thanks to is_perm_added.
            if(!is_perm_added) {
                IntroPermissionFragment introPermissionFragment = (IntroPermissionFragment) IntroPermissionFragment.instantiate(getApplicationContext(),
                        IntroPermissionFragment.class.getName());
                introPermissionFragment.setIntroListener(this);
                addSlide(introPermissionFragment);
                updateIndicator();
                is_perm_added = true;
            }
        }
        return perm_required;
    }

    private boolean checkAppVersionEndorsement() {
        // Var.toInt with default 0 makes a missing or unparsable minimum yield false, since 73 < 0
        // is false; a stored "80" yields 73 < 80, so the update slide is added.
        boolean should_update = VCODE < Var.toInt(configSession.retrieve("prop:conf:app:minversioncode"), 0);
        if (should_update) {
            introSplash.setSwipeInfoVisible(true);
            if(!is_version_added) {
                IntroVersionFragment introVersionFragment = (IntroVersionFragment) IntroVersionFragment.instantiate(getApplicationContext(),
                        IntroVersionFragment.class.getName());
                introVersionFragment.setIntroListener(this);
                addSlide(introVersionFragment);
                updateIndicator();
                is_version_added = true;
            }
        }
        return should_update;
    }

    private void checkServerConfiguration() {
        // is_conf_checked turns true only after a real server response, so a failover run lets a
        // later call fetch again.
        if (is_conf_checked) return;
        // Captured before the asynchronous work: on the splash (page 0) no progress dialog is
        // shown and the swipe hint is hidden, while from a later slide the progress dialog is
        // shown.
        final boolean is_first_slide = (pager.getCurrentItem() == 0);
        // The server request is built inside the remote-config callback, so it runs after the
        // fetch finishes whatever its result.
        ApiConfig.fetchRemoteConfig(this, new BBCallback<Boolean>() {
            @Override
            public void do_callback(int selectionResult, Boolean result) {
                MessageComposer composer = new MessageComposer(0, "");
                // Sends a current timestamp under key "t" without credentials.
                composer.addMessage("t", System.currentTimeMillis());
                composer.setIs_credential(false);
                composer.setIs_show_progress(!is_first_slide);
                composer.setMessageProcess(new MessageProcess() {
                    @Override
                    public void preProcess() {
                        if (is_first_slide) introSplash.setSwipeInfoVisible(false);
                    }

                    @Override
                    public void afterProcess(BaseMessage message) {
                        String exit_message = null;
                        // A "NOT" response code or a missing BBMAXIPAY item falls back to the
                        // failover JSON; if that JSON fails to parse, the user gets the
                        // connection-failure message.
                        if (message.getResponse_code().equals("NOT") || message.getItem("BBMAXIPAY") == null) {
                            //fall back to the failover configuration
                            try {
                                exit_message = processConfig(Mapper.jsonToMap(new JSONObject(ApiConfig.getFailoverConfig())));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                exit_message = getString(R.string.error_connection_failure);
                            }
                        } else {
                            is_conf_checked = true;
                            exit_message = processConfig(message.getMap());
                        }
                        // A non-null message means configuration could not be applied; the
                        // dialog's callback closes the activity.
                        if (exit_message != null) {
                            Affinity.info(IntroActivity.this, -1, getString(R.string.title_confirm), exit_message, new BBCallback<Boolean>() {
                                @Override
                                public void do_callback(int selectionResult, Boolean result) {
                                    finish();
                                }
                            });
                        }
                    }

                    @Override
                    public void backgroundProcess(long progress, long total_length, boolean success) {

                    }

                    private String processConfig(HashMap<String, Object> data) {
                        // Removing the splash background key before importing means a
                        // configuration without that key does not leave an older value in place.
                        ConfigSession configSession = new ConfigSession(IntroActivity.this);
                        String response_message = null;
                        try {
                            configSession.remove("prop:conf:app:splash:bg");
                            configSession.importMap(data);
                            // Both checks always run, version first, so the version slide sits
                            // before any intro slides and the version branch can advance into
                            // them.
                            boolean should_update = checkAppVersionEndorsement();
                            boolean should_reintro = checkIntroRequired();
                            // With no slide to show, background services start and the app moves
                            // on right away.
                            if (!should_update && !should_reintro) {
                                Affinity.runAllServices(IntroActivity.this, false);
                                new asyncLaunchMain(IntroActivity.this).execute(getIntent().getData());
                            } else {
                                // From a later slide the pager moves to the newly appended slide
                                // after 500 ms; on the splash the swipe hint set by the checks is
                                // shown instead.
                                if (!is_first_slide)
                                    new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pager.setCurrentItem(pager.getCurrentItem() + 1);
                                    }
                                }, 500);
                            }
                        } catch (IllegalAccessException e) {
                            // An IllegalAccessException while importing is reported with the same
                            // connection-failure message as a network problem.
                            response_message = getString(R.string.error_connection_failure);
                        }
                        return response_message;
                    }
                });
                MessageSender sender = new MessageSender(IntroActivity.this, composer);
                sender.execute();
                // Performance collection follows the remote-config boolean perf_active read after
                // the fetch.
                FirebasePerformance.getInstance().setPerformanceCollectionEnabled(FirebaseRemoteConfig.getInstance().getBoolean("perf_active"));
            }
        });
    }

    private boolean checkIntroRequired() {
        // Any stored value other than "1" counts as not shown, so the intro appears until the end
        // slide stores "1".
        boolean should_reintro = !dataSession.retrieve("prop:temp:intro:shown").equals("1");
        if (ApiConfig.isLoggable())
            Log.e(getClass().getName(), "Intro Required? " + should_reintro);
        if (should_reintro) {
            introSplash.setSwipeInfoVisible(true);
            if(!is_intro_added) {
                ConfigSession configSession = new ConfigSession(this);
                ArrayList<String> intro_files = new ArrayList<>(configSession.retrieveSet("prop:conf:list:intro:images"));
                // Sorting gives the image slides a fixed order; for example names "b.png" and
                // "a.png" appear as a then b.
                Collections.sort(intro_files);
                // Each image slide gets the default drawable at its index, read through
                // Var.getIgnoreBound with 0 as the fallback.
                int[] default_drawables = new int[]{R.drawable.bb_intro_1, R.drawable.bb_intro_2, R.drawable.bb_intro_3, R.drawable.bb_intro_4};
                int i = 0;
                for (String path : intro_files) {
                    String fragment_name = IntroImageFragment.class.getName();
                    IntroImageFragment introImageFragment = (IntroImageFragment) IntroImageFragment.instantiate(getApplicationContext(), fragment_name, IntroImageFragment
                            .getBundle(path, Var.getIgnoreBound(default_drawables, i, 0)));
                    introImageFragment.setIntroListener(IntroActivity.this);
                    addSlide(introImageFragment);
                    i++;
                }
                // The end slide is always appended last, even when the image list is empty, so the
                // intro can still be completed.
                IntroEndFragment introEndFragment = (IntroEndFragment) IntroEndFragment.instantiate(getApplicationContext(),
                        IntroEndFragment.class.getName());
                introEndFragment.setIntroListener(this);
                addSlide(introEndFragment);
                updateIndicator();
                is_intro_added = true;
            }
        }
        return should_reintro;
    }

    /**
     * Works out the next activity and leaves through Affinity.purge; the activity is held weakly
     * so the task does not keep it alive.
     */
    private static class asyncLaunchMain extends AsyncTask<Uri, Void, Void> {
        private WeakReference<Activity> act;

        asyncLaunchMain(Activity activity) {
            this.act = new WeakReference<>(activity);
        }

        /**
         * Starts from the home activity; without a valid session or a stored social login it goes
         * to login instead, otherwise the link's path segments may pick another target.
         */
        private Class<? extends Activity> getNext(Activity activity, Uri uri) {
            Class<? extends Activity> next = HomeActivitySC.class;
            AppSession appSession = new AppSession(activity);
            if(!appSession.isSessionValid() && (appSession.retrieve("prop:app:logged:sosmed").isEmpty())){
                next = MainActivityLogin.class;
                if(uri != null) {
                    checkCampaign(activity, uri.getQueryParameter("referrer"));
                }
            } else if (uri != null) {
                String segment_scheme = uri.getScheme();
                String segment_host = uri.getHost();
                // The three-slot array gives at least three entries; when the path has fewer
                // segments the unused slots hold null.
                String[] segment_segments = uri.getPathSegments().toArray(new String[3]);
                String segment_one = Var.getIgnoreBound(segment_segments, 0, "");
                String segment_two = Var.getIgnoreBound(segment_segments, 1, "");
                String segment_three = Var.getIgnoreBound(segment_segments, 2, "");
                if (ApiConfig.isLoggable())
                    Log.e(getClass().getName(), segment_scheme + " " + segment_host + " " + uri.getPathSegments());
                Bundle extras = new Bundle();
                Class compare = MenuConfig.pathSelector(segment_one, segment_two, segment_three, extras);
                // pathSelector fills extras for the chosen screen; putting them on this intent
                // makes them reach the next activity, since purge receives
                // getIntent().getExtras().
                activity.getIntent().putExtras(extras);
                if(compare != null) next = compare;
                String referrer = uri.getQueryParameter("referrer");
                if(referrer != null && !referrer.isEmpty()) checkCampaign(activity, referrer);
            }
            return next;
        }

        /**
         * Parses the referrer as a query string and stores whichever of the five utm keys are
         * present; the campaign event is sent in finally, with the empty map created above if
         * parsing throws.
         */
        private void checkCampaign(Activity activity, String referrer) {
            if (referrer != null && !referrer.isEmpty()) {
                String[] commit_keys = {"utm_campaign", "utm_source", "utm_medium", "utm_term", "utm_content"};
                Map utm_map = new HashMap<>();
                try {
                    utm_map = Mapper.queryStringToMap(referrer);
                    FirebaseSession fs = new FirebaseSession(activity);
                    for (String key : commit_keys) {
                        String k = (String) utm_map.get(key);
                        if (k != null) fs.store(key, k);
                    }
                    if (ApiConfig.isLoggable())
                        Log.i(getClass().getName(), "Campaign Success with " + utm_map);
                } catch (UnsupportedEncodingException e1) {
                } finally {
                    FirebaseHelper.sendLogEvent(activity, "campaign", utm_map);
                }
            }
        }

        /**
         * Looks up the inviter number through an encrypted GET request; if the first returned item
         * is a digits-only string of at least five characters, for example "081234", it is stored
         * as utm_source, while "12a45" is not.
         */
        private void checkCampaign2(final Activity activity, final Uri uri, String inviter_number) {
            MessageComposer composer = new MessageComposer(2, "merchants/declinkafiliasi");
            composer.setIs_credential(false);
            composer.setIs_show_progress(true);
            composer.setIs_encrypted(true);
            composer.setRequest_method("GET");
            composer.setData_type(2);
            composer.addMessage("id", inviter_number);
            composer.setMessageProcess(new MessageProcess() {
                @Override
                public void preProcess() {

                }

                @Override
                public void afterProcess(BaseMessage message) {
                    ApiMpMessageWrapper wrapper = new ApiMpMessageWrapper(message);
                    if (wrapper.isOK()) {
                        List invite_data = Var.toArrayList(wrapper.getItem("data"));
                        if (!invite_data.isEmpty()) {
                            String reff_number = Var.toString(invite_data.get(0), "");
                            if (!reff_number.isEmpty() && Pattern.compile("[0-9]{5,}").matcher(reff_number).matches())
                                new FirebaseSession(activity).store("utm_source", reff_number);
                        }
                    }
                    // Navigation happens whether the lookup succeeded or not, so a failed request
                    // does not stall startup.
                    Affinity.purge(activity, getNext(activity, uri), activity.getIntent().getExtras());
                }

                @Override
                public void backgroundProcess(long progress, long total_length, boolean success) {

                }
            });
            MessageSender sender = new MessageSender(activity, composer);
            sender.execute();
        }

        @Override
        protected Void doInBackground(final Uri... uri) {
            final Activity activity = act.get();
            FirebaseDynamicLinks.getInstance().getDynamicLink(activity.getIntent())
                    .addOnSuccessListener(activity, new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData data) {
                            if (ApiConfig.isLoggable() && data != null)
                                Log.e(getClass().getName(), "FirebaseDynamicLinksUri: " + data.getLink());
                            // A pending dynamic link takes priority over the intent's data URI.
                            Uri deeplink = data != null ? data.getLink() : uri[0];
                            String inviter_number = null, referrer = null;
                            if (deeplink != null) {
                                inviter_number = deeplink.getQueryParameter("b");
                                referrer = deeplink.getQueryParameter("referrer");
                            }
                            // An inviter "b" with no referrer goes through the lookup; for example
                            // "?b=0812345" triggers checkCampaign2, while adding a referrer
                            // parameter sends it to getNext, which handles the referrer itself.
                            if (inviter_number != null && !inviter_number.isEmpty() && (referrer == null || referrer.isEmpty()))
                                checkCampaign2(activity, deeplink, inviter_number);
                            else
                                Affinity.purge(activity, getNext(activity, deeplink), activity.getIntent().getExtras());
                        }
                    })
                    .addOnFailureListener(activity, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // On failure only the intent's URI is used, and an inviter number
                            // triggers the lookup even when a referrer is present.
                            String inviter_number = uri[0] != null ? uri[0].getQueryParameter("b") : null;
                            if (inviter_number != null && !inviter_number.isEmpty())
                                checkCampaign2(activity, uri[0], inviter_number);
                            else
                                Affinity.purge(activity, getNext(activity, uri[0]), activity.getIntent().getExtras());
                        }
                    });
            return null;
        }
    }

    /**
     * Runs FirebaseSession.checkPlayServices off the main thread and passes the returned byte to
     * the callback on the main thread, with selection 1.
     */
    private static class asyncCheckPlayService extends AsyncTask<Void, Integer, Byte> {
        private WeakReference<Activity> activityRef;
        private BBCallback<Byte> callback;

        asyncCheckPlayService(Activity activity){
            activityRef = new WeakReference<>(activity);
        }

        public void setCallback(BBCallback<Byte> callback) {
            this.callback = callback;
        }

        @Override
        protected Byte doInBackground(Void... voids) {
            FirebaseSession firebaseSession = new FirebaseSession(activityRef.get());
            return firebaseSession.checkPlayServices();
        }

        @Override
        protected void onPostExecute(Byte result) {
            if(callback != null) callback.do_callback(1, result);
        }
    }
}
