/*
 * Stand-in for the image cropper (com.theartofdev.edmodo.cropper), which no registry serves: the
 * guideline modes that the app passes to CropImage's builder.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines { OFF, ON_TOUCH, ON }
}
