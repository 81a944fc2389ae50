/*
 * Stand-in for the image cropper (com.theartofdev.edmodo.cropper), which no registry serves: asks
 * the gallery (another app, through ACTION_GET_CONTENT) for an image, shows it under the given
 * title, and on the crop button crops it centred to the aspect ratio (when set), keeps it within
 * the minimum and maximum result size, writes it as JPEG to the app's cache and returns its uri.
 * Back gives RESULT_CANCELED; an image that can't be read gives the error result with its error.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity {
    static final String TITLE = "title", BUTTON_TITLE = "buttonTitle", MIN_SIZE = "minSize",
            MAX_SIZE = "maxSize", ASPECT_RATIO = "aspectRatio";
    private static final int PICK_IMAGE = 1;
    private Bitmap picked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CharSequence title = getIntent().getCharSequenceExtra(TITLE);
        if (title != null) setTitle(title);
        // Only the gallery is asked here, while the library, given no image uri, offers a chooser
        // that also includes the camera.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        startActivityForResult(pick, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE) return;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            picked = BitmapFactory.decodeStream(in);
            if (picked == null) throw new IOException("Not an image: " + data.getData());
        } catch (IOException | RuntimeException e) {
            fail(e);
            return;
        }
        ImageView image = new ImageView(this);
        image.setImageBitmap(picked);
        Button crop = new Button(this);
        CharSequence buttonTitle = getIntent().getCharSequenceExtra(BUTTON_TITLE);
        crop.setText(buttonTitle != null ? buttonTitle : "Crop");
        crop.setOnClickListener(v -> crop());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(crop);
        layout.addView(image);
        setContentView(layout);
    }

    private void crop() {
        try {
            Bitmap bitmap = cropped(picked, getIntent().getIntArrayExtra(ASPECT_RATIO),
                    getIntent().getIntArrayExtra(MIN_SIZE), getIntent().getIntArrayExtra(MAX_SIZE));
            File file = new File(getCacheDir(), "cropped-" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_URI, Uri.fromFile(file)));
            finish();
        } catch (IOException | RuntimeException e) {
            fail(e);
        }
    }

    /**
     * The crop is fixed here, the largest centred area of the ratio, where the library lets the
     * user move and resize a crop window; e.g. 4000x3000 with ratio 1:1 gives 3000 wide, so x
     * starts at (4000-3000)/2 = 500.
     */
    static Bitmap cropped(Bitmap source, int[] ratio, int[] min, int[] max) {
        int width = source.getWidth(), height = source.getHeight();
        if (ratio != null) {
            if ((long) width * ratio[1] > (long) height * ratio[0]) width = height * ratio[0] / ratio[1];
            else height = width * ratio[1] / ratio[0];
        }
        Bitmap bitmap = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
        float scale = 1f;
        // Min and max scale the result in this stub, so a crop smaller than min is enlarged,
        // whereas in the library they only bound the size of the crop window.
        if (max != null) scale = Math.min(scale, Math.min((float) max[0] / width, (float) max[1] / height));
        if (min != null) scale = Math.max(scale, Math.max((float) min[0] / width, (float) min[1] / height));
        if (scale == 1f) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
    }

    private void fail(Exception error) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, error));
        finish();
    }
}
