/*
 * Captures a selfie with the front camera after a three-second on-screen countdown and uploads it
 * as a document for the merchant account. onCreate reads the document's name, code and id from the
 * intent extras and sizes the preview to sit above the control bar. A press on capture starts
 * countdown(), whose ticks run on cd_handler and are tracked in cd_task and capture_timer. onPause
 * and onResume suspend and continue those ticks together with the camera. When the count ends, the
 * captured bitmap is scaled, encoded and sent through MessageSender, and the response decides
 * between finishing with RESULT_OK or restarting the camera for another try.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.mp.DetailMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.util.android.Imagery;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.wonderkiln.camerakit.CameraKitEventCallback;
import com.wonderkiln.camerakit.CameraKitImage;
import com.wonderkiln.camerakit.CameraView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;

public class DetailDocSelfieActivity extends BaseActivity{

    CameraView camera;
    View camera_cover;
    View capture, rotate, flash;
    View camera_control;
    TextView camera_cd;

    /**
     * Seconds still to show in the countdown; decremented as each digit appears and set back to 3
     * just before capture, so every press of capture starts again from 3.
     */
    int capture_timer = 3;
    /**
     * Created along with the activity on the main thread, so countdown ticks, their removal in
     * onPause and the view updates they make all run on the UI looper.
     */
    private final Handler cd_handler = new Handler();
    /**
     * Set only while a countdown is pending; countdown() will not start a second one while it is
     * set, and onResume reposts it so a paused countdown carries on.
     */
    private Runnable cd_task = null;
    /**
     * These three values come from the "bundle:upl" map in onCreate and are copied into the upload
     * record; they stay empty strings when the extras are missing.
     */
    private String d_name = "";
    private String d_code = "";
    private String d_id   = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        boolean is_valid_doc = false;
        // The body runs once; is_valid_doc turns true only when the allowed flag is true, the
        // "bundle:upl" key exists and its value is a non-null map.
        do {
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
        // The warning dialog's callback closes the activity when the user dismisses it; the view
        // setup below still runs in the meantime.
        if(!is_valid_doc){
            Affinity.info(this, 2, this.getString(R.string.title_warning), this.getString(R.string.detail_document_not_allowed), new BBCallback<Boolean>(){
                @Override public void do_callback(int code, Boolean value){
                    finish();
                }
            });
        }

        camera_cover = findViewById(R.id.camera_cover);
        camera = (CameraView) findViewById(R.id.camera);
        // 1 = front-facing camera
        camera.setFacing(1);

        capture = findViewById(R.id.capture);
        capture.setOnClickListener(this);

        rotate = findViewById(R.id.rotate);
        rotate.setOnClickListener(this);

        flash = findViewById(R.id.flash);
        flash.setOnClickListener(this);

        camera_control = findViewById(R.id.camera_control);

        // Posted so it runs after the first layout pass, when camera_control has a measured
        // height; read here directly it would still be 0. Giving the cover and the preview a
        // bottom margin of that height keeps both above the control bar.
        camera_control.post(new Runnable(){
            @Override public void run(){
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)camera_cover.getLayoutParams();
                params.setMargins(0,0,0,camera_control.getHeight());
                camera_cover.setLayoutParams(params);

                ((FrameLayout.LayoutParams)camera.getLayoutParams()).setMargins(0,0,0,camera_control.getHeight());
                // Setting the same, already changed params object again makes the view request a
                // new layout so the new margin is applied.
                camera.setLayoutParams(camera.getLayoutParams());
            }
        });

        camera_cd = (TextView)findViewById(R.id.camera_cd);
        // Triples the size from the layout, in pixels, so the countdown digits fill a large area
        // over the preview.
        camera_cd.setTextSize(TypedValue.COMPLEX_UNIT_PX, camera_cd.getTextSize() * 3);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(camera != null){ camera.start(); }
        // Continues a countdown that onPause interrupted; capture_timer kept its value, so a pause
        // just after "2" appeared resumes one second later with "1".
        if(cd_task != null){ cd_handler.postDelayed(cd_task, 1000); }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing every pending tick first keeps the countdown from calling captureImage while
        // the camera is being stopped.
        cd_handler.removeCallbacksAndMessages(null);
        if(camera != null){ camera.stop(); }
    }

    /**
     * Shows 3, 2 and 1 one second apart and captures one second after the 1. With capture_timer at
     * 3: after 1 s "3" is shown and the timer becomes 2; after 2 s "2"; after 3 s "1" and the
     * timer is 0; after 4 s the else branch captures. Since the tick already runs on the UI
     * thread, runOnUiThread performs the decrement before the next tick is posted.
     */
    private void countdown(){
        if(cd_task != null){ return; }
        final Handler h = cd_handler;
        // The assignment inside the call stores the task before it first runs, so the guard above
        // and onResume both see it.
        h.postDelayed(cd_task = new TimerTask(){
            @Override public void run() {
                if(capture_timer>0){
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run () {
                            if(!camera_cd.isShown()){
                                camera_cd.setVisibility(View.VISIBLE);
                            }

                            camera_cd.setText(""+capture_timer--);
                        }
                    });
                    h.postDelayed(this, 1000);
                }
                else{
                    // Reset before capture so that a later press, or a resume after this point,
                    // starts a fresh countdown from 3.
                    cd_task = null;
                    capture_timer = 3;
                    camera_cd.setVisibility(View.GONE);
                    camera.captureImage(new CameraKitEventCallback<CameraKitImage>() {
                        @Override
                        public void callback(CameraKitImage image){
                            Bitmap bitmap = image.getBitmap();

                            // Scales so the longer side is 640 px while keeping the aspect ratio:
                            // 1280x960 gives ratio 0.5 and 640x480, 960x1280 gives 480x640, and a
                            // square image takes the else branch.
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
                            data.put("nama_dokumen",d_name);
                            data.put("time_upload", DateTime.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
                            data.put("time_verifikasi", 0);
                            data.put("ket_verifikasi", "");
                            data.put("status", "");
                            data.put("no_file", 0);
                            try{
                                // The base64 text is URL-encoded as well, which turns characters
                                // such as '+', '/' and '=' into percent escapes. UTF-8 must be
                                // supported on every Java platform, so the catch only satisfies
                                // the checked exception.
                                data.put("file_raw", URLEncoder.encode(img64, "UTF-8"));
                            }catch(UnsupportedEncodingException e){
                                data.put("file_raw", "");
                            }

                            ArrayList<HashMap<String, Object>> uploads_detail = new ArrayList<HashMap<String, Object>>();
                            uploads_detail.add(data);

                            // The request is signed with the merchant id and PIN held in the app
                            // session, and the one record goes in as the upload list.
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
                                @Override public void preProcess(){
                                    hideKeyboard();
                                }
                                @Override public void afterProcess(BaseMessage response){
                                    DetailMessage detail = new DetailMessage(response);
                                    // On success the user confirms the server message and the
                                    // caller gets RESULT_OK; on failure the warning's callback
                                    // restarts the camera so another selfie can be taken.
                                    if(detail.isOK()){
                                        Affinity.info(DetailDocSelfieActivity.this, 1, DetailDocSelfieActivity.this.getString(R.string.title_info), detail.getMessageDescription(),new BBCallback<Boolean>() {
                                            @Override public void do_callback(int code, Boolean val){
                                                setResult(RESULT_OK);
                                                finish();
                                            }
                                        });
                                    }
                                    else{
                                        Affinity.info(DetailDocSelfieActivity.this, -1, DetailDocSelfieActivity.this.getString(R.string.title_warning), detail.getMessageDescription(),new BBCallback<Boolean>() {
                                            @Override public void do_callback(int code, Boolean val){
                                                camera.start();
                                            }
                                        });
                                    }
                                }
                                @Override public void backgroundProcess(long bytes_read, long bytes_total, boolean standalone) {}
                            });

                            MessageSender sender = new MessageSender(DetailDocSelfieActivity.this,messageComposer);
                            sender.setRequestMessage(message);
                            sender.execute();
                        }
                    });
                }
            }
        }, 1000);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.rotate: camera.toggleFacing(); break;
            case R.id.capture: countdown(); break;
            case R.id.flash:
                // 0 = flash off
                ((ImageView)flash).setImageResource((camera.getFlash() == 0) ? R.drawable.ic_flash_on_black_24dp : R.drawable.ic_flash_off_black_24dp);
                camera.toggleFlash();
                break;
            default: super.onClick(v); break;
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_doc_selfie;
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
