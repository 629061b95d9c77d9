/*
 * Stand-in for CropImageView of the image cropper library (com.canhub.cropper), written for this
 * project. The app only names CropImageView.Guidelines when it starts the cropper, so this holds
 * just that enum; there is no crop view (the stand-in crops without one, see CropImageActivity).
 */
package com.canhub.cropper;

public final class CropImageView {

    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }

    private CropImageView() {
    }
}
