/*
 * Stand-in for the image cropper (com.theartofdev.edmodo.cropper), which no registry serves: the
 * builder that starts CropImageActivity with the options the app sets, and the reading of its
 * result (request code 203; the error result code 204 carries the error).
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    static final String EXTRA_URI = "CROP_IMAGE_EXTRA_RESULT_URI";
    static final String EXTRA_ERROR = "CROP_IMAGE_EXTRA_RESULT_ERROR";

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        return new ActivityResult(data.<Uri>getParcelableExtra(EXTRA_URI), (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    public static final class ActivityBuilder {
        private final Intent options = new Intent();

        public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
            options.putExtra(CropImageActivity.BUTTON_TITLE, title);
            return this;
        }

        public ActivityBuilder setActivityTitle(CharSequence title) {
            options.putExtra(CropImageActivity.TITLE, title);
            return this;
        }

        public ActivityBuilder setMinCropResultSize(int width, int height) {
            options.putExtra(CropImageActivity.MIN_SIZE, new int[]{width, height});
            return this;
        }

        public ActivityBuilder setMaxCropResultSize(int width, int height) {
            options.putExtra(CropImageActivity.MAX_SIZE, new int[]{width, height});
            return this;
        }

        /** The stand-in draws no guidelines. */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            options.putExtra(CropImageActivity.ASPECT_RATIO, new int[]{x, y});
            return this;
        }

        public Intent getIntent(Context context) {
            return new Intent(options).setClass(context, CropImageActivity.class);
        }

        public void start(Activity activity) {
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(getIntent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Only the cropped uri and the error are carried here, while the library's result also gives
     * the original uri, crop rectangle, crop points, rotation and sample size.
     */
    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
