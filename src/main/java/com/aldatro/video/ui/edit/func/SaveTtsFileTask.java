/*
 * Background step that decodes the speech payload from the server response, writes it to the cache
 * path and hands the resulting file to the main thread.
 */
package com.aldatro.video.ui.edit.func;

import codec.CodecUtils;

import com.aldatro.video.model.TtsDoBean;

import app.file.FileUtil;

import java.io.File;

import util.MainHandler;

class SaveTtsFileTask implements Runnable {
    final TtsCallback callback;
    final TtsDoBean bean;

    SaveTtsFileTask(TtsCallback callback, TtsDoBean bean) {
        this.callback = callback;
        this.bean = bean;
    }

    @Override
    public void run() {
        File file = FileUtil.writeBytesToFile(CodecUtils.decode(bean.data.rawData), callback.filePath);
        // The main-thread step receives whatever the write returned, including null.
        MainHandler.getInstance().postOnMain(new ApplyTtsFileTask(this, file));
    }
}
