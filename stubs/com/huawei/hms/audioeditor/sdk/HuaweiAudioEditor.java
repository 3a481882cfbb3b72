// Stand-in for Huawei HMS Audio Editor Kit (not served): the editor engine of an open project.
// Plain: it holds the project's files, and saveProject stores the project as a draft.
package com.huawei.hms.audioeditor.sdk;

import java.util.ArrayList;
import java.util.List;

public class HuaweiAudioEditor {
    public static final int SUCCESS = 0;
    private final List<String> files;
    private final Saver saver;

    public HuaweiAudioEditor(List<String> files, Saver saver) {
        this.files = new ArrayList<>(files);
        this.saver = saver;
    }

    public List<String> getFiles() {
        return files;
    }

    public void saveProject(SaveCallback callback) {
        long durationMs = 0;
        for (String file : files) {
            durationMs += FfmpegAudioTask.durationUs(file) / 1000;
        }
        saver.save(files, durationMs);
        if (callback != null) {
            callback.onResult(SUCCESS, "project saved");
        }
    }

    public interface SaveCallback {
        void onResult(int retCode, String errorMsg);
    }

    /** Where the project goes when it is saved (the UI manager's draft list). */
    public interface Saver {
        void save(List<String> files, long durationMs);
    }
}
