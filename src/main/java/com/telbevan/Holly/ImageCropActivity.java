package com.telbevan.Holly;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a picture with the camera ("action-camera") or picks one from the gallery
 * ("action-gallery"), crops its centre square, saves it as PNG and returns its file path as
 * "image-path". Any failure is logged through L and returns RESULT_CANCELED.
 */
public class ImageCropActivity extends Activity {
    private static final int REQUEST_CODE_TAKE_PICTURE = 1;
    private static final int REQUEST_CODE_PICK_GALLERY = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Intent intent;
        int requestCode;
        if ("action-camera".equals(getIntent().getStringExtra("ACTION"))) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            requestCode = REQUEST_CODE_TAKE_PICTURE;
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            requestCode = REQUEST_CODE_PICK_GALLERY;
        }
        try {
            startActivityForResult(intent, requestCode);
        } catch (android.content.ActivityNotFoundException e) {
            L.e(e);
            cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            cancel();
            return;
        }
        try {
            Bitmap picture;
            if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
                // Without an output file the camera hands back its picture in the "data" extra.
                picture = (Bitmap) data.getExtras().get("data");
            } else {
                InputStream in = getContentResolver().openInputStream(data.getData());
                picture = BitmapFactory.decodeStream(in);
                in.close();
            }
            if (picture == null) {
                L.e("No picture could be read");
                cancel();
                return;
            }
            File file = saveCropped(cropCenter(picture));
            Intent result = new Intent();
            result.putExtra("image-path", file.getAbsolutePath());
            setResult(RESULT_OK, result);
            finish();
        } catch (IOException e) {
            L.e(e);
            cancel();
        }
    }

    private Bitmap cropCenter(Bitmap picture) {
        int size = Math.min(picture.getWidth(), picture.getHeight());
        return Bitmap.createBitmap(picture, (picture.getWidth() - size) / 2,
                (picture.getHeight() - size) / 2, size, size);
    }

    private File saveCropped(Bitmap cropped) throws IOException {
        File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
