// Stand-in for Huawei HMS Audio Editor Kit (not served). The editor UI is a host program: plain.
// launchEditorActivity opens the plain AudioClipsActivity; drafts are kept in memory.
package com.huawei.hms.audioeditor.ui.api;

import android.content.Context;
import android.content.Intent;

import com.huawei.hms.audioeditor.sdk.FailContent;
import com.huawei.hms.audioeditor.sdk.HuaweiAudioEditor;
import com.huawei.hms.audioeditor.ui.editor.clip.AudioClipsActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Shares one launch option, one export callback and one in-memory draft list across calls.
 * launchEditorActivity stores the option before it starts AudioClipsActivity, whose onCreate calls
 * openEditor, so openEditor always reads the option launched last. Saves reach the draft list only
 * in SAVE_DRAFT mode. The kit keeps its drafts between runs, but these drafts are lost when the
 * process ends.
 */
public class HAEUIManager {
    public static final int LAUNCH_FAILED = 1001;
    public static final int EXPORT_FAILED = 2001;
    private static final HAEUIManager INSTANCE = new HAEUIManager();
    private final List<DraftInfo> drafts = new ArrayList<>();
    private AudioExportCallBack callback;
    private AudioEditorLaunchOption option;

    public static HAEUIManager getInstance() {
        return INSTANCE;
    }

    public void setCallback(AudioExportCallBack callback) {
        this.callback = callback;
    }

    public void launchEditorActivity(Context context, AudioEditorLaunchOption option, LaunchCallback launchCallback) {
        this.option = option;
        try {
            Intent intent = new Intent(context, AudioClipsActivity.class);
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (RuntimeException e) {
            if (launchCallback != null) {
                launchCallback.onFailed(LAUNCH_FAILED, String.valueOf(e.getMessage()));
            }
        }
    }

    /** The engine of the project last launched: its files, or those of its draft. */
    public synchronized HuaweiAudioEditor openEditor() {
        List<String> files = new ArrayList<>();
        String draftId = option == null ? null : option.draftId;
        DraftInfo draft = find(draftId);
        if (draft != null) {
            for (AudioInfo info : draft.files) files.add(info.getAudioPath());
        } else if (option != null) {
            for (AudioInfo info : option.filePaths) files.add(info.getAudioPath());
        }
        boolean keep = option != null && option.draftMode == AudioEditorLaunchOption.DraftMode.SAVE_DRAFT;
        final String id = draft != null ? draft.getDraftId() : UUID.randomUUID().toString();
        return new HuaweiAudioEditor(files, (saved, durationMs) -> {
            if (keep) saveDraft(id, saved, durationMs);
        });
    }

    /** Export of the plain editor: the project's first file copied into the export folder. */
    public void exportProject(HuaweiAudioEditor editor) {
        if (callback == null) {
            return;
        }
        try {
            File source = new File(editor.getFiles().get(0));
            File dir = new File(option != null && option.exportPath != null ? option.exportPath : source.getParent());
            dir.mkdirs();
            File target = new File(dir, "export_" + System.currentTimeMillis() + "_" + source.getName());
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            callback.onAudioExportSuccess(new AudioInfo(target.getAbsolutePath()));
        } catch (Exception e) {
            callback.onAudioExportFailed(EXPORT_FAILED);
        }
    }

    private synchronized void saveDraft(String id, List<String> files, long durationMs) {
        DraftInfo draft = find(id);
        if (draft == null) {
            draft = new DraftInfo(id, "草稿" + (drafts.size() + 1));
            drafts.add(0, draft);
        }
        draft.files.clear();
        for (String file : files) draft.files.add(new AudioInfo(file));
        draft.touch(durationMs);
    }

    public synchronized List<DraftInfo> getDraftList() {
        return new ArrayList<>(drafts);
    }

    public synchronized void updateProjectName(String draftId, String name, OperationCallback callback) {
        DraftInfo draft = find(draftId);
        if (draft == null) {
            fail(callback, "draft not found: " + draftId);
            return;
        }
        draft.setDraftName(name);
    }

    public synchronized void deleteDrafts(List<String> draftIds, OperationCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String id : draftIds) {
            DraftInfo draft = find(id);
            if (draft == null) missing.add("draft not found: " + id);
            else drafts.remove(draft);
        }
        if (!missing.isEmpty()) {
            fail(callback, missing.toArray(new String[0]));
        }
    }

    public synchronized void copyProjectById(String draftId, String newName, OperationCallback callback) {
        DraftInfo draft = find(draftId);
        if (draft == null) {
            fail(callback, "draft not found: " + draftId);
            return;
        }
        String name = newName == null || newName.isEmpty() ? draft.getDraftName() + "(1)" : newName;
        DraftInfo copy = new DraftInfo(UUID.randomUUID().toString(), name);
        copy.files.addAll(draft.files);
        copy.touch(draft.getDraftDuration());
        drafts.add(0, copy);
    }

    private DraftInfo find(String draftId) {
        for (DraftInfo draft : drafts) {
            if (draft.getDraftId().equals(draftId)) return draft;
        }
        return null;
    }

    private static void fail(OperationCallback callback, String... messages) {
        if (callback != null) {
            callback.onFail(new FailContent(messages));
        }
    }

    public interface LaunchCallback {
        void onFailed(int retCode, String errorMsg);
    }

    public interface OperationCallback {
        void onFail(FailContent failContent);
    }
}
