/*
 * Stand-in for CropImageActivity of the image cropper library (com.canhub.cropper), written for
 * this project (the manifest declares this name). It shows no crop screen of its own:
 * - the source image is the Uri given to CropImage.activity(uri); without one it asks the user to
 *   pick an image (ACTION_GET_CONTENT, image/*) and takes that;
 * - it decodes the image (scaled down by a power of two so no side is above 2048 pixels), crops
 *   the centre to the requested aspect ratio (no ratio = the whole image), ignores EXIF rotation,
 *   and writes a JPEG (quality 90) into getCacheDir();
 * - it returns RESULT_OK with the file's Uri (CropImage.getActivityResult(data).getUriContent()),
 *   RESULT_CANCELED when the user cancels the picking, or
 *   CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the exception (getError()) on failure.
 */
package com.canhub.cropper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private static final int PICK_IMAGE_REQUEST_CODE = 1;
    private static final int MAX_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            return; // recreated while the picker is open: its result still comes here
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source != null) {
            crop(source);
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        try {
            startActivityForResult(pick, PICK_IMAGE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            finishWithError(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST_CODE)
            return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            crop(data.getData());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void crop(Uri source) {
        try {
            Bitmap bitmap = decode(source);
            int aspectX = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
            int aspectY = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
            if (aspectX > 0 && aspectY > 0)
                bitmap = centreCrop(bitmap, aspectX, aspectY);
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
                    throw new IOException("Cannot write " + file);
            }
            Uri uri = Uri.fromFile(file);
            Intent result = new Intent();
            result.setData(uri);
            result.putExtra(CropImage.EXTRA_RESULT_URI, uri);
            setResult(RESULT_OK, result);
            finish();
        } catch (Exception | OutOfMemoryError e) {
            finishWithError(e instanceof Exception ? (Exception) e : new IOException(e.toString()));
        }
    }

    private Bitmap decode(Uri source) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = openSource(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / options.inSampleSize > MAX_SIDE
                || bounds.outHeight / options.inSampleSize > MAX_SIDE)
            options.inSampleSize *= 2;
        Bitmap bitmap;
        try (InputStream in = openSource(source)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null)
            throw new IOException("Cannot decode the image " + source);
        return bitmap;
    }

    private InputStream openSource(Uri source) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null)
            throw new IOException("Cannot open " + source);
        return in;
    }

    private static Bitmap centreCrop(Bitmap bitmap, int aspectX, int aspectY) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if ((long) width * aspectY > (long) height * aspectX)
            cropWidth = (int) Math.max(1, (long) height * aspectX / aspectY);
        else
            cropHeight = (int) Math.max(1, (long) width * aspectY / aspectX);
        if (cropWidth == width && cropHeight == height)
            return bitmap;
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }

    private void finishWithError(Exception error) {
        Intent result = new Intent();
        result.putExtra(CropImage.EXTRA_ERROR, error);
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        finish();
    }
}
