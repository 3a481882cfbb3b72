// Stand-in for the Croppy crop library (renamed to com.elvalia.croppylib, not served): the data-binding
// ids of its layouts (generated class), as the app's DataBinderMapperImpl lists them.
package com.elvalia.croppylib;

public class BR {
    public static final int _all = 0;
    public static final int viewState = 1;
}
