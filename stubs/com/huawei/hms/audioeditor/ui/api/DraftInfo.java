// Stand-in for Huawei HMS Audio Editor Kit (not served): a saved editor project.
package com.huawei.hms.audioeditor.ui.api;

import java.util.ArrayList;
import java.util.List;

public class DraftInfo {
    private final String draftId;
    private String draftName;
    private long draftUpdateTime;
    private long draftDuration;
    final List<AudioInfo> files = new ArrayList<>();

    DraftInfo(String draftId, String draftName) {
        this.draftId = draftId;
        this.draftName = draftName;
    }

    public String getDraftId() {
        return draftId;
    }

    public String getDraftName() {
        return draftName;
    }

    public void setDraftName(String draftName) {
        this.draftName = draftName;
    }

    public long getDraftUpdateTime() {
        return draftUpdateTime;
    }

    /** Duration in milliseconds. */
    public long getDraftDuration() {
        return draftDuration;
    }

    void touch(long durationMs) {
        draftUpdateTime = System.currentTimeMillis();
        draftDuration = durationMs;
    }
}
