package app.editor2;

import android.text.TextUtils;

import app.file.FileUtil;

// Copies the saved file into the JYMusic folder of the storage volume.
class MusicCopyTask implements Runnable {
    private final SaveTask task;

    MusicCopyTask(SaveTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Nothing is copied when no storage volume path is returned. The target is the save name
        // plus extension.
        String fullPath = FileUtil.getStorageVolumePath(task.activity, false);
        if (!TextUtils.isEmpty(fullPath)) {
            String copyPath = fullPath + "/JYMusic/" + task.name + task.format.getExtension();
            FileUtil.copyFile(task.sourcePath, copyPath);
        }
    }
}
