package com.bm.sc.util.android;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Bitmap, Base64 and file helpers. Files handed to the user (exports, attachments, screenshots)
 * go to the public Downloads and Pictures folders, so a viewer app can open them.
 */
public class Imagery {

    /** JPEG at quality 90, Base64 without line breaks. */
    public static String createBase64FromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Decodes Base64 image data; data that is not Base64 throws. */
    public static Bitmap createBitmapFromBase64(String base64) throws UnsupportedEncodingException {
        byte[] bytes;
        try {
            bytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException("Bad base64 image");
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static String createBase64FromFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } finally {
            in.close();
        }
    }

    /** Writes the decoded data to Downloads/name; data that is not Base64 throws. */
    public static File createFileFromBase64(String base64, String name) throws IOException {
        byte[] bytes;
        try {
            bytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad base64 file", e);
        }
        return createFileFromByte(bytes, name);
    }

    /** Writes the bytes to Downloads/name, replacing a file of that name. */
    public static File createFileFromByte(byte[] bytes, String name) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        File file = new File(dir, name);
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        return file;
    }

    /** Mime type from the file extension, or "application/octet-stream" when unknown. */
    public static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        String type = extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }

    /** File path of a content or file URI, or null when the provider gives none. */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) return cursor.getString(index);
            }
        } catch (Exception e) {
            // the provider has no file path
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public static void screenShot(Activity activity, String filename) {
        screenShot(activity.getWindow().getDecorView().getRootView(), filename);
    }

    /** Draws the view into Pictures/filename (JPEG) and tells the user where it went. */
    public static void screenShot(View view, String filename) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFFFFFFF);
        view.draw(canvas);

        final Context context = view.getContext().getApplicationContext();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        final File file = new File(dir, filename);
        new saveImg(file, new saveImg.createImgeListener() {
            @Override
            public void onDone(boolean status) {
                Toast.makeText(context, status ? "Gambar disimpan di " + file.getAbsolutePath()
                        : "Gambar gagal disimpan", Toast.LENGTH_LONG).show();
            }
        }).execute(bitmap);
    }

    /**
     * Saves the bitmap given to execute() into the file off the main thread: PNG when the name
     * ends in ".png", JPEG otherwise. The listener (may be null) hears the outcome on the main
     * thread.
     */
    public static class saveImg extends AsyncTask<Bitmap, Void, Boolean> {

        public interface createImgeListener {
            void onDone(boolean status);
        }

        private final File file;
        private final createImgeListener listener;

        public saveImg(File file, createImgeListener listener) {
            this.file = file;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Bitmap... bitmaps) {
            if (bitmaps.length == 0 || bitmaps[0] == null) return false;
            Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    return bitmaps[0].compress(format, 90, out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean status) {
            if (listener != null) listener.onDone(status != null && status);
        }
    }
}
