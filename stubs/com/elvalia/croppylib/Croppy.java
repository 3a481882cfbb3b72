// Stand-in for the Croppy crop library (renamed to com.elvalia.croppylib, not served): opens the crop
// screen for a request.
package com.elvalia.croppylib;

import android.app.Activity;
import android.content.Intent;

import com.elvalia.croppylib.main.CropRequest;

public class Croppy {
    public static void start(Activity activity, CropRequest request) {
        CroppyActivity.pending = request;
        activity.startActivityForResult(new Intent(activity, CroppyActivity.class), request.requestCode);
    }
}
