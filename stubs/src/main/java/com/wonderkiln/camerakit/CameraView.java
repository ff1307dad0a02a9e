// Stand-in for the CameraKit library (com.wonderkiln.camerakit, not served here): instead of a live
// preview, captureImage opens Android's camera app (ACTION_IMAGE_CAPTURE) and hands the photo it
// returns, as JPEG bytes, to the callback.
package com.wonderkiln.camerakit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;

/**
 * The camera result comes back through a small fragment without a view that this view adds to
 * its FragmentActivity. Facing 0 is the back camera, 1 the front one; flash 0 is off, 1 on (only
 * kept; the camera app has its own flash switch). The facing is passed to the camera app as a hint.
 */
public class CameraView extends FrameLayout {

    private static final String TAG = "CameraView";
    private int facing = 0;
    private int flash = 0;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * No live preview here: the camera app opens on captureImage.
     */
    public void start() {
    }

    public void stop() {
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public int toggleFacing() {
        facing = facing == 0 ? 1 : 0;
        return facing;
    }

    public int getFlash() {
        return flash;
    }

    public int toggleFlash() {
        flash = flash == 0 ? 1 : 0;
        return flash;
    }

    public void captureImage(CameraKitEventCallback<CameraKitImage> callback) {
        Activity activity = findActivity(getContext());
        if (!(activity instanceof FragmentActivity)) {
            Log.w(TAG, "captureImage needs a FragmentActivity");
            return;
        }
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        CaptureFragment fragment = (CaptureFragment) fm.findFragmentByTag(CaptureFragment.TAG);
        if (fragment == null) {
            fragment = new CaptureFragment();
            fm.beginTransaction().add(fragment, CaptureFragment.TAG).commitNowAllowingStateLoss();
        }
        fragment.capture(callback, facing);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static class CaptureFragment extends Fragment {
        static final String TAG = "camerakit-capture";
        private static final int REQUEST_CAPTURE = 0x4b1;
        private CameraKitEventCallback<CameraKitImage> pending;

        void capture(CameraKitEventCallback<CameraKitImage> callback, int facing) {
            pending = callback;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra("android.intent.extras.CAMERA_FACING", facing);
            try {
                startActivityForResult(intent, REQUEST_CAPTURE);
            } catch (ActivityNotFoundException | SecurityException e) {
                Log.w(TAG, "Camera app not opened", e);
                pending = null;
            }
        }

        /**
         * The camera app returns its photo as the Bitmap extra "data".
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_CAPTURE) return;
            CameraKitEventCallback<CameraKitImage> callback = pending;
            pending = null;
            Bundle extras = data == null ? null : data.getExtras();
            Object photo = extras == null ? null : extras.get("data");
            if (resultCode != Activity.RESULT_OK || callback == null || !(photo instanceof Bitmap)) {
                Log.i(TAG, "No photo taken");
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ((Bitmap) photo).compress(Bitmap.CompressFormat.JPEG, 90, out);
            callback.callback(new CameraKitImage(out.toByteArray()));
        }
    }
}
