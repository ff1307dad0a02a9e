/*
 * Shows a one-screen survey asking how the merchant heard of the app, with three answers: web,
 * playstore and friend. onCreate logs a visit event on a background thread, then initUI wires the
 * option rows, the contact picker, close and confirm to onClick, which keeps the chosen answer in
 * from. Choosing friend reveals a phone field that can be filled from a contact, after asking for
 * READ_CONTACTS on Android M and later. Confirm broadcasts the outlet id, the answer and the phone
 * text to BBSubmitSurvey, then swaps in a thank-you layout whose done button calls Affinity.purge
 * with HomeActivitySC.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.BBApplication;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.FirebaseHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.service.BBSubmitSurvey;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

public class SurveyRegisterActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The chosen answer; it stays "" if confirm is pressed before any option is picked.
     */
    private String from = "";
    private View action1;
    private View action2;
    private View action3;
    private ImageView img_survey;
    private ImageView img_survey_small;
    private EditText phone_number;
    /**
     * Merchant id from AppSession, sent both with the visit log event and with the survey result.
     */
    private String id_outlet;
    private View main_container;
    /**
     * Kept in a field so close and confirm can remove the same listener that initUI added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layout_listener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locale.setDefault changes the default locale for the whole process, not just this
        // screen.
        Locale.setDefault(new Locale("id"));
        setContentView(R.layout.activity_survey_register);
        this.id_outlet = new AppSession(SurveyRegisterActivity.this).retrieve("prop:app:merchantid");

        HashMap<String, String> data = new HashMap<>();
        data.put("id_outlet", this.id_outlet);
        // AsyncSendLogEvent sends the visit event off the main thread. It holds only a weak
        // reference, so it skips the log if this activity is no longer reachable.
        new AsyncSendLogEvent(this).execute(data);

        initUI();
    }

    private void initUI() {
        img_survey = findViewById(R.id.img_survey);
        img_survey_small = findViewById(R.id.img_survey_small);
        main_container = findViewById(R.id.main_container);
        layout_listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This is how many pixels shorter the container is than its root view. Above 200
                // the large image is swapped for the small one; 200 or less restores the large
                // one. Example: a root of 1920 and a container of 1100 gives 820, so the small
                // image shows.
                int heightDiff = main_container.getRootView().getHeight() - main_container.getHeight();
                if (heightDiff > 200) {
                    img_survey.setVisibility(View.GONE);
                    img_survey_small.setVisibility(View.VISIBLE);
                } else {
                    img_survey.setVisibility(View.VISIBLE);
                    img_survey_small.setVisibility(View.GONE);
                }
            }
        };
        main_container.getViewTreeObserver().addOnGlobalLayoutListener(layout_listener);


        phone_number = findViewById(R.id.phone_number);

        action1 = findViewById(R.id.action1);
        action1.setOnClickListener(this);
        // Both the option label and its action row are clickable. Option clicks set from and
        // forward to performClick on the action row, so the highlight logic lives in one place.
        findViewById(R.id.option1).setOnClickListener(this);

        action2 = findViewById(R.id.action2);
        action2.setOnClickListener(this);
        findViewById(R.id.option2).setOnClickListener(this);

        action3 = findViewById(R.id.action3);
        action3.setOnClickListener(this);
        findViewById(R.id.option3).setOnClickListener(this);

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.phone_ic).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);

        ((TextView) findViewById(R.id.title)).setText("Darimanakah Anda\nmengetahui BebasBayar");
        ((TextView) findViewById(R.id.subtitle)).setText("Tanggapan Anda penting untuk\nmeningkatkan layanan kami");

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.phone_ic:
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // From M onward, READ_CONTACTS must be granted at runtime. Without it, the
                    // user confirms in a dialog before the system prompt appears. Below M the
                    // permission is granted at install, so the picker opens directly.
                    boolean isAllowed = Affinity.isPermissionGranted(
                            SurveyRegisterActivity.this,
                            Manifest.permission.READ_CONTACTS
                    );
                    if (!isAllowed) {
                        Affinity.confirm(
                                this,
                                getString(R.string.title_confirm),
                                getString(R.string.transaction_contact_permission),
                                new BBCallback<Boolean>() {
                                    @Override
                                    public void do_callback(int task, Boolean data) {
                                        if (data && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                            // Request code 321 must match the case in
                                            // onRequestPermissionsResult. The SDK check is
                                            // repeated because requestPermissions only exists from
                                            // M.
                                            requestPermissions(
                                                    new String[]{Manifest.permission.READ_CONTACTS},
                                                    321
                                            );
                                        } else {
                                            Affinity.info(
                                                    SurveyRegisterActivity.this,
                                                    false,
                                                    getString(R.string.transaction_contact_permission_denied)
                                            );
                                        }
                                    }
                                });
                    } else {
                        pickContact();
                    }
                } else {
                    pickContact();
                }
                break;
            case R.id.option1:
                from = "web";
                action1.performClick();
                break;
            case R.id.option2:
                from = "playstore";
                action2.performClick();
                break;
            case R.id.option3:
                from = "friend";
                action3.performClick();
                break;
            // web and playstore reset all three row backgrounds, highlight the clicked row and
            // hide the phone input and its info text; any typed number stays in the field.
            case R.id.action1:
                from = "web";
                action1.setBackgroundResource(R.drawable.border_survey_option);
                action2.setBackgroundResource(R.drawable.border_survey_option);
                action3.setBackgroundResource(R.drawable.border_survey_option);
                view.setBackgroundResource(R.drawable.border_survey_option_selected);
                findViewById(R.id.phone_input_container).setVisibility(View.GONE);
                findViewById(R.id.phone_input_info).setVisibility(View.GONE);
                break;
            case R.id.action2:
                from = "playstore";
                action1.setBackgroundResource(R.drawable.border_survey_option);
                action2.setBackgroundResource(R.drawable.border_survey_option);
                action3.setBackgroundResource(R.drawable.border_survey_option);
                view.setBackgroundResource(R.drawable.border_survey_option_selected);
                findViewById(R.id.phone_input_container).setVisibility(View.GONE);
                findViewById(R.id.phone_input_info).setVisibility(View.GONE);
                break;
            // friend resets the first two row backgrounds, highlights the clicked row and shows
            // the phone input with its info text.
            case R.id.action3:
                from = "friend";
                action1.setBackgroundResource(R.drawable.border_survey_option);
                action2.setBackgroundResource(R.drawable.border_survey_option);
                view.setBackgroundResource(R.drawable.border_survey_option_selected);
                findViewById(R.id.phone_input_container).setVisibility(View.VISIBLE);
                findViewById(R.id.phone_input_info).setVisibility(View.VISIBLE);
                break;
            // The layout listener is removed before finishing. Below Jelly Bean only the older
            // name removeGlobalOnLayoutListener exists.
            case R.id.close:
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    main_container.getViewTreeObserver().removeOnGlobalLayoutListener(layout_listener);
                } else {
                    main_container.getViewTreeObserver().removeGlobalOnLayoutListener(layout_listener);
                }
                finish();
                break;
            // btn_done exists only in the thank-you layout; initUIDone attaches this listener to
            // it.
            case R.id.btn_done:
                Affinity.purge(SurveyRegisterActivity.this, HomeActivitySC.class);
                break;
            case R.id.btn_confirm:
                // Dimming the button and removing its listener stops a second submission.
                view.setAlpha(0.5f);
                view.setOnClickListener(null);
                // Sending survey result
                Bundle surveyData = new Bundle();
                surveyData.putString("id_outlet", id_outlet);
                surveyData.putString("from", from);
                // The phone text is read whatever answer was chosen, so it may be empty.
                surveyData.putString("data", phone_number.getText().toString());
                // The result is handed to BBSubmitSurvey by an explicit broadcast. This screen
                // waits for no reply and moves straight to the done layout.
                Intent surveyIntent = new Intent(getApplicationContext(), BBSubmitSurvey.class);
                surveyIntent.putExtras(surveyData);
                sendBroadcast(surveyIntent);
                // The listener is removed before initUIDone replaces the layout, which takes
                // main_container off screen.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    main_container.getViewTreeObserver().removeOnGlobalLayoutListener(layout_listener);
                } else {
                    main_container.getViewTreeObserver().removeGlobalOnLayoutListener(layout_listener);
                }
                initUIDone();
                break;
        }
    }

    /**
     * Logs visit_survey_reg with the given map through FirebaseHelper on a background thread. A
     * cleared context reference, no argument or a null map skips the log.
     */
    private class AsyncSendLogEvent extends AsyncTask<HashMap<String, String>, Void, Void> {
        private WeakReference<Context> contextRef;

        AsyncSendLogEvent(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(HashMap<String, String>... data) {
            if (contextRef.get() != null && data.length > 0 && data[0] != null) {
                FirebaseHelper.sendLogEvent(contextRef.get(), "visit_survey_reg", data[0]);
            }
            return null;
        }
    }

    private void initUIDone() {
        // Replaces the whole content view, so every view found in initUI is detached; only text_ty
        // and btn_done are set up afterwards.
        setContentView(R.layout.activity_survey_register_done);
        ((TextView) findViewById(R.id.text_ty)).setText("Response Anda telah kami terima\nuntuk layanan yang lebih baik");
        findViewById(R.id.btn_done).setOnClickListener(this);
    }

    /**
     * Opens the system picker limited to phone entries. Request code 123 pairs this call with
     * onActivityResult.
     */
    private void pickContact() {
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
        pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        // The contacts app opened for a result does not lock the app (BBApplication).
        ((BBApplication) getApplication()).setResultPending(true);
        ActivityCompat.startActivityForResult(SurveyRegisterActivity.this, pickContactIntent, 123, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 321:
                // An empty grantResults array is treated as a denial, the same as an explicit
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickContact();
                } else {
                    Affinity.info(
                            SurveyRegisterActivity.this,
                            false,
                            getString(R.string.transaction_contact_permission_denied)
                    );
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 123:
                if (resultCode == RESULT_OK) {
                    // The last path segment of the returned URI is used as the Phone._ID to look
                    // up that phone row.
                    String contact_id = data.getData().getLastPathSegment();
                    Cursor cursor = getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone._ID + "=?",
                            new String[] {contact_id},
                            null
                    );
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Strips the number to digits, then removes a leading 62, then a
                            // leading 0. Example: "+62 812-3456" becomes "628123456", then
                            // "8123456". "0812 3456" also ends as "8123456".
                            number = number.replaceAll("\\D", "");
                            if (number.startsWith("62")) number = number.substring(2);
                            if (number.startsWith("0")) number = number.substring(1);
                            phone_number.setText(number);
                        }
                        // The cursor is closed whether or not a row was found.
                        cursor.close();
                    }
                } else {
                    // A cancelled or failed pick is passed on to the superclass.
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
