/*
 * Composes and sends one member mail, with an optional file attachment. onActivityResult
 * size-checks a picked file and keeps only its Uri in mUri. onClick validates the fields and
 * passes them to submit. submit resolves the attachment path, starts the BBMailSender service, and
 * closes the screen with RESULT_OK three seconds later.
 */
package com.bm.sc.bebasbayar.ui.activity.mail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.Buttonizer;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.service.BBMailSender;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.util.android.Imagery;
import com.bm.sc.util.format.Locales;

import java.io.File;

public class BroadcastAddActivity extends BaseActivity {
    /**
     * Intent extra key for a preset recipient id. When the value is non-empty, the recipient field
     * is filled with it and made read-only.
     */
    public static final String DEFAULT_ID = "def:id";
    /**
     * Character limit for the recipient, enforced while typing. The subject is held to the same
     * limit, but it is only checked on submit.
     */
    private static final int MAX_LENGTH = 64;
    private EditText id_tujuan;
    private EditText subject;
    private EditText isi;
    private TextView attachment;
    private static final int PICK_FROM_FILE = 21200;
    /**
     * Attachment limit in bytes: a file of exactly 2000000 bytes is accepted, and one of 2000001
     * bytes is refused.
     */
    private static final long MAX_SIZE = 2000000L;
    /**
     * Uri of the accepted attachment; null means nothing is attached.
     */
    private Uri mUri = null;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_mail_broadcast_add;
    }

    @Override
    protected String getClassSimpleName() {
        return "broadcastadd";
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachment = (TextView) findViewById(R.id.mail_attachment_file);
        attachment.setOnClickListener(this);
        id_tujuan = (EditText) findViewById(R.id.input_userid);
        // Typed recipient text is upper-cased and cut at 64 characters, so "ab12" is stored as
        // "AB12".
        id_tujuan.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(MAX_LENGTH)});

        subject = (EditText) findViewById(R.id.input_subject);
        isi = (EditText) findViewById(R.id.input_text);

        findViewById(R.id.btn_submit).setOnClickListener(this);
        if(getIntent().getExtras() != null) {
            String def_id = getIntent().getExtras().getString(DEFAULT_ID);
            if(def_id != null && !def_id.isEmpty()) {
                WidgetHelper.setReadonly(id_tujuan, true, true);
                id_tujuan.setText(def_id);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK)
            return;

        if (requestCode == PICK_FROM_FILE) {
            mUri = data.getData();
            // Prefers the file-system path that Imagery resolves for the Uri, and falls back to
            // the Uri's own path when that is null.
            String fileitem = Imagery.getRealPathFromURI(BroadcastAddActivity.this, mUri);
            if(fileitem == null)
                fileitem = mUri.getPath();
            File file = new File(fileitem);
            // File.length() returns 0 for a file that does not exist, so an unresolvable path is
            // also refused by the size check.
            long size = file.length();
            if(size <= 0 || size > MAX_SIZE) {
                Affinity.info(this, false, "Maksimum ukuran file yang diperbolehkan adalah " + Locales.humanReadableByteCount(MAX_SIZE, true));
                mUri = null;
                return;
            }

            // Shows only the part after the last slash, so "/sdcard/Download/a.pdf" becomes
            // "a.pdf". A path with no slash is shown whole, because lastIndexOf gives -1.
            attachment.setText(fileitem.substring(fileitem.lastIndexOf("/")+1, fileitem.length()));
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.mail_attachment_file) {
            Intent intent = new Intent();
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Any MIME type may be picked; the result returns to onActivityResult under
            // PICK_FROM_FILE.
            startActivityForResult(Intent.createChooser(intent, "Pilih file dengan menggunakan:"), PICK_FROM_FILE);
        } else
            if(v.getId() == R.id.btn_submit) {
                String sValSubject = subject.getText().toString();
                String sValText = isi.getText().toString();

                // Checks run in the order subject, body, recipient. The first failure shows its
                // message and stops, so each tap reports at most one error.
                if(sValSubject.isEmpty()) {
                    Affinity.info(BroadcastAddActivity.this, false, getString(R.string.error_required_field, subject.getHint()));
                    return;
                } else if(sValSubject.length() > MAX_LENGTH) {
                    Affinity.info(BroadcastAddActivity.this, false, getString(R.string.error_maxlength, subject.getHint(), MAX_LENGTH));
                    return;
                }

                if(sValText.isEmpty()) {
                    Affinity.info(BroadcastAddActivity.this, false, getString(R.string.error_required_field, isi.getHint()));
                    return;
                }

                String sToId = id_tujuan.getText().toString();
                if(sToId.isEmpty()) {
                    Affinity.info(BroadcastAddActivity.this, false, getString(R.string.error_required_field, id_tujuan.getHint()));
                    return;
                }
                submit(sToId, sValSubject, sValText);
            } else
                super.onClick(v);
    }

    /**
     * The path is resolved from mUri again here rather than kept from onActivityResult. mUri is
     * then cleared, so the attachment is used once.
     */
    private void submit(String to_id, String strSubject, String strContent) {
        Buttonizer.loading((Button) findViewById(R.id.btn_submit));
        String fileitem = null;
        if(mUri != null) {
            fileitem = Imagery.getRealPathFromURI(BroadcastAddActivity.this, mUri);
            if(fileitem == null)
                fileitem = mUri.getPath();
            mUri = null;
        }

        String currentUserId = appSession.retrieve("prop:app:merchantid");

        Intent bundle_intent = new Intent(BroadcastAddActivity.this, BBMailSender.class);
        // This new mail gets a null root id and 0 as the last argument, and its type is the
        // integer value of mail_to_member.
        bundle_intent.putExtras(BBMailSender.getSendBundle(
                currentUserId, //FROM
                to_id,//TO
                getResources().getInteger(R.integer.mail_to_member), //TYPE
                null,//rootID
                strSubject,//Subject
                strContent,//Content
                fileitem,  //Attachment
                0));//action_id
        BroadcastAddActivity.this.startService(bundle_intent);
        hideKeyboard();
        Affinity.toast(this, getString(R.string.mail_info_sending_async));
        final Handler handler = new Handler();
        // Waits 3000 ms after queuing the send, then returns RESULT_OK and closes, so the caller
        // learns that a mail was sent.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }, 3000);
    }
}
