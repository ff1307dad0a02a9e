/*
 * Lets the user choose an identity type, pick an image from the gallery or take one with an
 * external camera app, preview it and upload it as a merchant document. mImageCaptureUri is the
 * state shared by the pick actions, onActivityResult, upload and cancel: camera and gallery set
 * it, onActivityResult loads the preview from it, and upload decodes it again. getBitmapFromUri
 * and reduceBitmapSize turn that URI into a bitmap 1000 px wide, which the upload step scales
 * again so its longer side is 640 px. Choosing a type in OptionListFragment only changes the
 * labels and hint images on screen.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.Buttonizer;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.mp.DetailMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.widget.AspectImageView;
import com.bm.sc.util.android.Imagery;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DetailDocumentActivity  extends BaseActivity implements OptionListFragment.OnOptionChoosenListener {

    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result; any
     * other code goes to the base class.
     */
    private static final int PICK_FROM_CAMERA = 11111;
    private static final int PICK_FROM_FILE = 22222;
    /**
     * Used by reduceBitmapSize as a pixel dimension for the decoded image, not as a byte count.
     */
    private final int MAX_FILE_SIZE     = 1000;
    private ArrayList<ProdukListEntity> produkListEntities;

    /**
     * Set before the camera launch to the file the camera app should write, or from the gallery
     * result; cleared on cancel or a failed pick. A null value makes getBitmapFromUri return null.
     */
    private Uri mImageCaptureUri;

    private TextView id_card,term_hint,term_info_1,term_info_2,term_info_3;
    private AspectImageView imagePreview;
    private ImageView img_card,term_img;

    private String d_name = "";
    private String d_code = "";
    private String d_id   = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        boolean is_valid_doc = false;
        do {
            // The body runs once; the document is valid only with the allowed flag set and a
            // non-null map under "bundle:upl", whose name, code and id fall back to empty strings.
            if(extras != null && extras.getBoolean("bundle:doc:allowed",false) && extras.containsKey("bundle:upl")){
                HashMap<String, Object> doc = (HashMap<String, Object>)extras.getSerializable("bundle:upl");
                if(doc!=null){
                    d_name  = Var.toString(doc.get("bundle:doc:name"),"");
                    d_code  = Var.toString(doc.get("bundle:doc:code"),"");
                    d_id    = Var.toString(doc.get("bundle:doc:id"),"");
                    is_valid_doc = true;
                }
            }
        }while(false);
        // The dialog's callback finishes the activity once dismissed; initUI still runs so the
        // screen is built behind the dialog.
        if(!is_valid_doc){
            Affinity.info(this, 2, this.getString(R.string.title_warning), this.getString(R.string.detail_document_not_allowed), new BBCallback<Boolean>() {
                @Override public void do_callback(int code, Boolean value) {
                    finish();
                }
            });
        }
        initUI();
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_detail_document;
    }

    @Override
    protected String getClassSimpleName() {
        return "detaildocument";
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    @Override
    public void onClick(final View v){
        if(v.getId() == R.id.card_type_container){
            OptionListFragment optionListFragment = new OptionListFragment();
            // Request code 111 is checked again in onOptionChoosen, so both places must keep the
            // same value.
            optionListFragment.setArguments(optionListFragment.setupDefaultBundle(111,"Pilih Jenis Identitas",produkListEntities,false));
            optionListFragment.show(getSupportFragmentManager(), "id_options");
        }
        else if(v.getId() == R.id.hint_toggle){
            // Toggles the hint group: visible becomes gone with an up chevron, anything else
            // becomes visible with a down chevron.
            if (findViewById(R.id.hint_group).isShown()) {
                findViewById(R.id.hint_group).setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.hint_toggle)).setImageResource(R.drawable.ic_chevron_up);
            }
            else{
                findViewById(R.id.hint_group).setVisibility(View.VISIBLE);
                ((ImageView)findViewById(R.id.hint_toggle)).setImageResource(R.drawable.ic_chevron_down);
            }
        }
        else if(v.getId() == R.id.detail_browse) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
        }
        else if(v.getId() == R.id.detail_camera){
            // The "output" extra asks the camera app to write the photo to a timestamped JPEG in
            // external storage, so the result is read from mImageCaptureUri rather than from the
            // returned intent.
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            String filename = "bb-capture-" + String.valueOf(System.currentTimeMillis()) + ".jpg";
            mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), filename));

            try{
                intent.putExtra("output", mImageCaptureUri);
                intent.putExtra("return-data", true);
                startActivityForResult(intent, PICK_FROM_CAMERA);
            }catch(Exception e){
                e.printStackTrace();
                Affinity.info(this, false, "Kamera tidak dapat dibuka!");
            }
        }
        else if(v.getId() == R.id.btn_upload){
            // Decodes the image again from mImageCaptureUri, so it uploads whatever the URI points
            // to now; with nothing picked, or a file that fails to decode, the user is asked to
            // choose an image.
            Bitmap bitmap = getBitmapFromUri();
            if(bitmap == null){
                Affinity.info(this, false, "Silakan pilih gambar!");
                return;
            }

            final Button button = (Button)v;

            // Scales the longer side to 640 px: a 1000x750 bitmap from reduceBitmapSize gives
            // ratio 0.64 and 640x480, and 1000x1333 gives about 0.48 and 480x640.
            double width  = (double)bitmap.getWidth();
            double height = (double)bitmap.getHeight();
            double ratio  = 1;

            // scale the longer side down to 640 px
            if(width > height){
                ratio = 640.0 / width;
            }
            else {
                ratio = 640.0 / height;
            }

            width = width * ratio;
            height= height * ratio;
            bitmap = Bitmap.createScaledBitmap(bitmap, (int)width, (int)height, false);

            String img64 = Imagery.createBase64FromBitmap(bitmap);

            HashMap<String, Object> data = new HashMap<String, Object>();

            data.put("id", d_id);
            data.put("kode_dokumen",d_code);
            // Unlike the selfie upload, the document name is sent empty here; only the id and
            // document code identify the document.
            data.put("nama_dokumen","");
            data.put("time_upload", DateTime.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
            data.put("time_verifikasi", 0);
            data.put("ket_verifikasi", "");
            data.put("status", "");
            data.put("no_file", 0);
            try{
                // URL-encoding the base64 text escapes '+', '/' and '='; UTF-8 is always
                // available, so the empty fallback only covers the checked exception.
                data.put("file_raw", URLEncoder.encode(img64, "UTF-8"));
            } catch (UnsupportedEncodingException e){
                data.put("file_raw", "");
            }

            ArrayList<HashMap<String, Object>> uploads_detail = new ArrayList<HashMap<String, Object>>();
            uploads_detail.add(data);

            final DetailMessage message = new DetailMessage(appSession.retrieve("prop:app:merchantid"),appSession.retrieve("prop:app:merchantpin"));
            message.setProductCode("UPLDOCACC");
            message.setUploads_detail(uploads_detail);

            MessageComposer messageComposer = new MessageComposer(1,"");
            messageComposer.setRequest_method("POST");
            messageComposer.setData_type(1);
            messageComposer.setIs_credential(true);
            messageComposer.setIs_show_progress(true);
            messageComposer.setIs_encrypted(true);
            messageComposer.setMessageProcess(new MessageProcess(){
                // The button shows a loading state for the whole request and is reset first in
                // afterProcess, whatever the outcome.
                @Override public void preProcess(){
                    Buttonizer.loading(button);
                    hideKeyboard();
                }
                @Override public void afterProcess(BaseMessage response){
                    Buttonizer.reset(button);
                    DetailMessage detail = new DetailMessage(response);
                    if(detail.isOK()){
                        // On success the user confirms the server message and the caller gets
                        // RESULT_OK; on failure only a message is shown, so the picked image stays
                        // and the upload can be retried.
                        Affinity.info(DetailDocumentActivity.this, 1, DetailDocumentActivity.this.getString(R.string.title_info), detail.getMessageDescription(),new BBCallback<Boolean>() {
                            @Override public void do_callback(int code, Boolean val){
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }
                    else{
                        Affinity.info(DetailDocumentActivity.this, false, detail.getMessageDescription());
                    }
                }
                @Override public void backgroundProcess(long bytes_read, long bytes_total, boolean standalone) {}
            });

            MessageSender sender = new MessageSender(this,messageComposer);
            sender.setRequestMessage(message);
            sender.execute();
        }
        else if(v.getId() == R.id.btn_cancel){
            // Clearing the URI as well as hiding the preview makes a later upload ask for a new
            // image.
            mImageCaptureUri = null;
            findViewById(R.id.detail_preview_panel).setVisibility(View.GONE);
        }
        else super.onClick(v);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == PICK_FROM_FILE || requestCode == PICK_FROM_CAMERA) {

            // A cancelled or failed pick clears the URI and hides the preview, so a camera file
            // path set before launch is not used.
            if (resultCode != RESULT_OK) {
                mImageCaptureUri = null;
                findViewById(R.id.detail_preview_panel).setVisibility(View.GONE);
                return;
            }
            else {

                // Only gallery results carry the image URI in the intent; for the camera the URI
                // was set before launch and is kept.
                if(requestCode == PICK_FROM_FILE){
                    mImageCaptureUri = data.getData();
                }

                // The preview shows the bitmap reduced to 1000 px wide.
                imagePreview.setImageBitmap(getBitmapFromUri());
                findViewById(R.id.detail_preview_panel).setVisibility(View.VISIBLE);
            }

        }
        else super.onActivityResult(requestCode, resultCode, data);
    }

    private void initUI(){
        // The three choices share one list for the option dialog, and the first one, KTP, fills
        // the labels and hint texts on the first display.
        produkListEntities = new ArrayList<ProdukListEntity>();

        ProdukListEntity temp = new ProdukListEntity("KTP","Kartu Tanda Penduduk");
        temp.setDrawable_res(R.drawable.ic_ktp);
        produkListEntities.add(temp);

        temp = new ProdukListEntity("SIM","Surat Ijin Mengemudi");
        temp.setDrawable_res(R.drawable.ic_sim);
        produkListEntities.add(temp);

        temp = new ProdukListEntity("PASPOR","Paspor");
        temp.setDrawable_res(R.drawable.ic_paspor);
        produkListEntities.add(temp);

        id_card = (TextView)findViewById(R.id.id_card);
        id_card.setText(produkListEntities.get(0).getName());
        img_card = (ImageView) findViewById(R.id.img_card);
        img_card.setImageResource(produkListEntities.get(0).getDrawable_res());
        term_hint = (TextView)findViewById(R.id.term_hint);
        term_hint.setText(getString(R.string.detail_upload_terms, produkListEntities.get(0).getCode()));
        term_img = (ImageView) findViewById(R.id.term_img);
        // The first hint image is set here to the KTP picture, matching the default choice.
        term_img.setImageResource(R.drawable.ic_img_ktp);
        term_info_1 = (TextView) findViewById(R.id.term_info_1);
        term_info_1.setText(getString(R.string.detail_upload_terms_info_1, produkListEntities.get(0).getCode()));
        term_info_2 = (TextView) findViewById(R.id.term_info_2);
        term_info_2.setText(getString(R.string.detail_upload_terms_info_2, produkListEntities.get(0).getCode()));
        term_info_3 = (TextView) findViewById(R.id.term_info_3);
        term_info_3.setText(getString(R.string.detail_upload_terms_info_3, produkListEntities.get(0).getCode()));

        imagePreview = (AspectImageView) findViewById(R.id.detail_preview);
        findViewById(R.id.detail_browse).setOnClickListener(this);
        findViewById(R.id.detail_camera).setOnClickListener(this);
        findViewById(R.id.btn_upload).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.hint_toggle).setOnClickListener(this);
        findViewById(R.id.card_type_container).setOnClickListener(this);

        ((TextView)findViewById(R.id.detail_document_title)).setText(d_name);
    }

    /**
     * Tries the file path resolved from the content URI, then the URI's own path, and returns null
     * when the URI is unset or the file cannot be decoded.
     */
    private Bitmap getBitmapFromUri(){
        if(mImageCaptureUri == null)
            return null;

        String realPath = Imagery.getRealPathFromURI(this, mImageCaptureUri);

        if (realPath == null) {
            realPath = mImageCaptureUri.getPath();
        }

        Bitmap original_bitmap = BitmapFactory.decodeFile(realPath);
        if (original_bitmap == null)
            return null;
        return reduceBitmapSize(original_bitmap);
    }

    /**
     * Sets the width to MAX_FILE_SIZE and keeps the aspect ratio: 2000x1500 has ratio about 1.33,
     * giving 1000x750, and 1500x2000 has ratio 0.75, giving 1000x1333.
     */
    private Bitmap reduceBitmapSize(Bitmap bitmap){
        float bmAspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();

        int bmScaleWidth;
        int bmScaleHeight;

        if (bmAspectRatio > 0) {
            bmScaleWidth = MAX_FILE_SIZE;
            bmScaleHeight = (int) (MAX_FILE_SIZE / bmAspectRatio);
        } else {
            bmScaleWidth = (int) (MAX_FILE_SIZE * bmAspectRatio);
            bmScaleHeight = MAX_FILE_SIZE;
        }

        return Bitmap.createScaledBitmap(bitmap, bmScaleWidth, bmScaleHeight, false);
    }

    @Override
    public void onOptionChoosen(OptionListFragment fragment, int requestCode, ProdukListEntity choosen){
        // Only results for request code 111 update the screen; the chosen entity's name, icon and
        // code replace the labels that initUI set from the first entry.
        if(requestCode == 111){
            id_card.setText(choosen.getName());
            img_card.setImageResource(choosen.getDrawable_res());
            term_hint.setText(getString(R.string.detail_upload_terms, choosen.getCode()));
            // Only a "ktp" code, in any letter case, gets the KTP picture; every other code,
            // PASPOR included, gets the SIM picture.
            term_img.setImageResource((choosen.getCode().equalsIgnoreCase("ktp")) ? R.drawable.ic_img_ktp : R.drawable.ic_img_sim);
            term_info_1.setText(getString(R.string.detail_upload_terms_info_1, choosen.getCode()));
            term_info_2.setText(getString(R.string.detail_upload_terms_info_2, choosen.getCode()));
            term_info_3.setText(getString(R.string.detail_upload_terms_info_3, choosen.getCode()));
        }
    }

}
