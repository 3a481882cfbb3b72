package com.base.basetoolutilsmodule.ziputils.zip;

/**
 * Progress of one zip or unzip run.
 */
public interface IZip4jCallback {
    void onStart();

    void onProgress(int percentDone);

    void onFinish(boolean success);
}
