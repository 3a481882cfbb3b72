// Stand-in for the Croppy crop library (renamed to com.elvalia.croppylib, not served): state of the crop
// screen: the size of the current crop, shown on the width and height buttons.
package com.elvalia.croppylib.state;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

public class CropFragmentViewState {
    private final int width;
    private final int height;

    public CropFragmentViewState(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Spannable getWidthButtonText(Context context) {
        return new SpannableString("W " + width);
    }

    public Spannable getHeightButtonText(Context context) {
        return new SpannableString("H " + height);
    }
}
