/*
 * Lets a user write a complaint mail with a subject, a body and an optional attached file, then
 * hands it to a background mail-sending service. onCreate builds a horizontal row of placeholder
 * buttons from a configured string set, and adapterResult copies the chosen placeholder's text
 * into the body. Tapping the attachment label opens a system chooser. onActivityResult checks the
 * picked file's size and keeps its Uri in mUri. On submit the fields are validated, mUri is turned
 * into a path and cleared, the service is started, and the activity finishes with RESULT_OK three
 * seconds later.
 */
package com.bm.sc.bebasbayar.ui.activity.mail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.list.ButtonAdapter;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.Buttonizer;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.service.BBMailSender;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.util.android.Imagery;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;

import java.io.File;
import java.util.ArrayList;

public class ComplaintAddActivity extends BaseActivity implements AdapterInvoker<ProdukListEntity>{
    /**
     * Request code that links the chooser result back to onActivityResult.
     */
    private static final int PICK_FROM_FILE = 21200;
    /**
     * Attachment limit in bytes, so a 2,500,000-byte file is rejected.
     */
    private static final long MAX_SIZE = 2000000;
    private static final int MAX_LENGTH = 64;
    private TextView attachment;
    private EditText subject, isi;
    /**
     * Last accepted attachment; null means the mail is sent without a file.
     */
    private Uri mUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<ProdukListEntity> al = new ArrayList<>();
        for(String s:configSession.retrieveSet("prop:conf:list:complaint:placeholder")){
            // Each configured entry is split on a literal pipe, escaped because split takes a
            // regex. For example, "Refund|Please refund my order" gives the name "Refund" and the
            // body text "Please refund my order", with "-" passed as the fallback for a missing
            // part.
            String[] ss = s.split("\\|");
            String jenis = Var.getIgnoreBound(ss,0,"-");
            ProdukListEntity pm = new ProdukListEntity(jenis,jenis);
            pm.setSubname(Var.getIgnoreBound(ss,1,"-"));
            pm.setDrawable_res(R.drawable.ic_edit_white_36dp);
            al.add(pm);
        }

        ButtonAdapter sa = new ButtonAdapter(this,R.string.label_other);
        sa.updateList(al);
        RecyclerView prepaid_position = (RecyclerView) findViewById(R.id.mail_content_placeholders);
        prepaid_position.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        prepaid_position.setAdapter(sa);

        attachment = (TextView) findViewById(R.id.mail_attachment_file);
        attachment.setOnClickListener(this);
        subject=(EditText)findViewById(R.id.input_subject);
        isi=(EditText)findViewById(R.id.input_text);
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent imageReturnedIntent) {
        // A cancelled or failed pick leaves mUri and the label unchanged.
        if (resultCode != RESULT_OK){
            return;
        }

        switch(requestCode){
            case PICK_FROM_FILE:
                Uri previous = mUri;
                mUri = imageReturnedIntent.getData();
                // If the Uri cannot be resolved to a filesystem path, the Uri's own path is used
                // so File can still read a length.
                String path = Imagery.getRealPathFromURI(this, mUri);
                if (path==null){
                    path = mUri.getPath();
                }
                File file = new File(path);
                long panjang = file.length();
                // File.length returns 0 for a file it cannot find or read, so such picks are
                // rejected along with oversized ones.
                if(panjang<=0 || panjang>MAX_SIZE){
                    Affinity.info(this, false, "Maksimum ukuran file yang diperbolehkan adalah " + Locales.humanReadableByteCount(MAX_SIZE, true));
                    // Restoring the earlier Uri means a rejected file is never sent, and the label
                    // still matches any earlier accepted file.
                    mUri=previous;
                    break;
                }
                // The label shows only the part after the last slash, so "/sdcard/docs/bill.pdf"
                // shows "bill.pdf". With no slash, lastIndexOf is -1 and the whole path is shown.
                String filename = path.substring(path.lastIndexOf("/")+1, path.length());
                attachment.setText(filename);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mail_attachment_file) {
            Intent intent = new Intent();
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Pilih file dengan menggunakan:"), PICK_FROM_FILE);
        } else if (v.getId() == R.id.btn_submit) {
            // Checks run in this order: subject required, subject at most 64 characters, body
            // required. The first failure shows a message and returns before the button enters its
            // loading state.
            String mailsubject = subject.getText().toString(), mailisi=isi.getText().toString();

            if(mailsubject.isEmpty()){
                Affinity.info(this, false, getString(R.string.error_required_field, subject.getHint()));
                return;
            }

            if(mailsubject.length()>MAX_LENGTH){
                Affinity.info(this, false, getString(R.string.error_maxlength, subject.getHint(),MAX_LENGTH));
                return;
            }

            if(mailisi.isEmpty()){
                Affinity.info(this, false, getString(R.string.error_required_field, isi.getHint()));
                return;
            }

            Buttonizer.loading((Button)findViewById(R.id.btn_submit));

            // fullpath stays null when nothing is attached. Clearing mUri keeps a later submit
            // from sending the same file again.
            String fullpath=null;
            if(mUri!=null){
                String path = Imagery.getRealPathFromURI(this, mUri);
                if (path==null){
                    path = mUri.getPath();
                }
                fullpath = path;
                mUri=null;
            }

            Intent intent = new Intent(this, BBMailSender.class);
            intent.putExtras(BBMailSender.getSendBundle(appSession.retrieve("prop:app:merchantid"), "SC_CS",
                    getResources().getInteger(R.integer.mail_complaint), null,
                    mailsubject, mailisi, fullpath, 0));
            // The service sends in the background, and this activity never learns whether the send
            // succeeded.
            this.startService(intent);

            hideKeyboard();

            Affinity.toast(this,getString(R.string.mail_info_sending_async));
            // RESULT_OK is set after a 3000 ms delay, once the toast has shown, even though the
            // send outcome is not known.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ComplaintAddActivity.this.setResult(Activity.RESULT_OK);
                    ComplaintAddActivity.this.finish();
                }
            }, 3000);
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected String getClassSimpleName() {
        return "complaintadd";
    }

    @Override
    public Activity getInvokerActivity() {
        return this;
    }

    @Override
    public void adapterResult(BaseAdapter adapter, ProdukListEntity data, int position) {
        if(data!=null){
            isi.setText(data.getSubname());
        } else {
            isi.setText("");
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_mail_complaint_add;
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }
}
