// Stand-in for the Croppy crop library (renamed to com.elvalia.croppylib, not served): a crop of the
// image at sourceUri into destinationUri, answered to the caller's onActivityResult with
// requestCode.
package com.elvalia.croppylib.main;

import android.net.Uri;

import java.util.ArrayList;

public class CropRequest {
    public final Uri sourceUri;
    public final Uri destinationUri;
    public final int requestCode;
    public final CroppyTheme croppyTheme;

    CropRequest(Uri sourceUri, Uri destinationUri, int requestCode, CroppyTheme croppyTheme) {
        this.sourceUri = sourceUri;
        this.destinationUri = destinationUri;
        this.requestCode = requestCode;
        this.croppyTheme = croppyTheme;
    }

    public static class Manual extends CropRequest {
        public final boolean toDestination;

        public Manual(Uri sourceUri, Uri destinationUri, int requestCode, ArrayList<Object> excludedAspectRatios,
                      CroppyTheme croppyTheme, boolean toDestination) {
            super(sourceUri, destinationUri, requestCode, croppyTheme);
            this.toDestination = toDestination;
        }
    }
}
