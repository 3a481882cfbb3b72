package com.aldatro.video.ui.other;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.AllTemplateBean;
import com.aldatro.video.model.RefreshDrafts;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;

import app.file.FileUtil;
import files.FileNameUtils;
import log.Logger;
import media.MediaFileUtils;
import util.MainHandler;

/**
 * The developer switches and the draft import that the other screens call. A switch is a boolean
 * kept in the app's settings under its item id, off until set.
 */
public class DevelopActivity {

    private static final String TAG = "DevelopActivity";

    public static boolean isItemOpen(String itemId) {
        return JFTBaseApplication.instance.getPrefs().getBoolean(itemId);
    }

    /**
     * Imports the draft unpacked in dir off the main thread: the folder holding its
     * composition.json is copied into a new editor folder and listed first among the drafts. Then
     * the drafts are refreshed and onDone runs on the main thread; a folder without a draft only
     * shows a toast.
     */
    public static void importTemplateAsync(JFTBaseActivity activity, String dir, Runnable onDone) {
        MainHandler.getInstance().runInBackground(() -> {
            try {
                File source = findDraftFolder(new File(dir));
                if (source == null) {
                    MainHandler.getInstance().postOnMain(() -> activity.showToast("未找到草稿内容"));
                    return;
                }
                String folder = MediaFileUtils.ensureTempDir("");
                if (FileUtil.copyDirectory(source.getAbsolutePath(), folder) != 0) {
                    MainHandler.getInstance().postOnMain(() -> activity.showToast("导入草稿失败"));
                    return;
                }
                AllTemplateBean.TemplateItem item = new AllTemplateBean.TemplateItem();
                item.compositionPath = FileUtil.joinPaths(folder, "composition.json");
                item.templateFolder = folder;
                item.name = FileNameUtils.getFileName(source.getPath());
                item.createTime = System.currentTimeMillis();
                item.thumbnailImg = FileUtil.joinPaths(folder, "thumbnail.jpg");
                AllTemplateBean bean = JFTBaseApplication.instance.getPrefs().getObject("templateAllItem", AllTemplateBean.class);
                if (bean == null) {
                    bean = new AllTemplateBean();
                }
                if (bean.items == null) {
                    bean.items = new ArrayList<>();
                }
                bean.items.add(0, item);
                JFTBaseApplication.instance.getPrefs().putObject("templateAllItem", bean);
                MainHandler.getInstance().postOnMain(() -> {
                    EventBus.getDefault().post(new RefreshDrafts());
                    if (onDone != null) {
                        onDone.run();
                    }
                });
            } catch (Exception e) {
                Logger.error(TAG, e);
                MainHandler.getInstance().postOnMain(() -> activity.showToast("导入草稿失败"));
            }
        });
    }

    private static File findDraftFolder(File dir) {
        if (new File(dir, "composition.json").isFile()) {
            return dir;
        }
        File[] children = dir.listFiles(File::isDirectory);
        if (children == null) {
            return null;
        }
        for (File child : children) {
            File found = findDraftFolder(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
