// Stand-in for the Croppy crop library (renamed to com.elvalia.croppylib, not served): the colour of
// the crop screen's accent.
package com.elvalia.croppylib.main;

public class CroppyTheme {
    private final int accentColor;

    public CroppyTheme(int accentColor) {
        this.accentColor = accentColor;
    }

    public int getAccentColor() {
        return accentColor;
    }
}
