/*
 * Manages an editor screen's drafts. It loads the saved AllTemplateBean from preferences, filters
 * its items by composition type on a background thread, and hands the result to DraftsCallback on
 * the main thread. The bottom menu and dialogs act on the draft last set by showDraftMenu or
 * showCreateVideoDialog, so one of those must run first. Deletes, renames and copies write
 * templateBean back under the "templateAllItem" key and post RefreshDrafts. Error reports and
 * shares zip the draft folder in the background, then continue in DraftUploadCallback or
 * DraftShareCallback through the static accessors.
 */
package com.aldatro.video.ui.editor.view;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;

import app.file.FileUtil;
import app.network.CachingResponseListener;
import app.popup.DraftsPopup;

import com.alibaba.android.arouter.launcher.ARouter;

import com.android.volley.VolleyError;
import com.base.basetoolutilsmodule.ziputils.zip.ZipManager;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.AllTemplateBean;
import com.aldatro.video.model.RefreshDrafts;
import com.aldatro.video.model.UserReportBean;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.CompositionType;
import com.aldatro.video.widget.ExitInputDialog;

import dialog.ProgressDialog;

import org.greenrobot.eventbus.EventBus;

import request.ResponseListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import log.Logger;

import request.RequestParams;

import upload.ImageUploader;

import util.KeyboardUtils;
import util.MainHandler;

public class DraftsHelper {
    private final JFTBaseActivity activity;
    private final DraftsCallback callback;
    private final int type;
    private final DraftsPopup bottomMenu;
    private final ProgressDialog progressDialog;
    /**
     * Kept as a field so that the dialog's confirm callback can read the contact entered in the
     * same dialog.
     */
    private ExitInputDialog inputDialog;
    /**
     * Filtered view of templateBean.items, rebuilt by each filter call. It stays null until the
     * first filter finishes, and until then deletes and copies do nothing.
     */
    private List<AllTemplateBean.TemplateItem> drafts;
    /**
     * Draft targeted by menu actions; set by showDraftMenu or showCreateVideoDialog.
     */
    private AllTemplateBean.TemplateItem selectedItem;
    /**
     * Full saved list, reloaded by each filter call and written back after edits.
     */
    private AllTemplateBean templateBean;

    public DraftsHelper(JFTBaseActivity activity, int type, DraftsCallback callback) {
        this.activity = activity;
        this.type = type;
        this.callback = callback;
        this.progressDialog = KeyboardUtils.createProgressDialog(activity);
        // The four menu callbacks delete the selected draft, rename it, report it as faulty, or
        // duplicate it; the backup listener exports it for sharing.
        this.bottomMenu = new DraftsPopup(activity, new DraftsPopup.DraftsListener() {
            @Override
            public void onAlbumSelected() {
                confirmDelete(Collections.singletonList(selectedItem));
            }

            @Override
            public void onCameraSelected() {
                showRenameDialog();
            }

            @Override
            public void onErrorSelected() {
                showErrorDialog();
            }

            @Override
            public void onLocalOutputSelected() {
                copyDraftsInBackground();
            }
        });
        bottomMenu.setBackUpListener(this::onExportClick);
    }


    /**
     * Main-thread tail of copyDrafts: clears the loading state, persists templateBean and tells
     * listeners to reload.
     */
    private void saveAndRefresh() {
        activity.dismissLoadingDelayed();
        JFTBaseApplication.instance.getPrefs().putObject("templateAllItem", templateBean);
        EventBus.getDefault().post(new RefreshDrafts());
    }

    /**
     * Drops drafts whose type matches any of the given ids. For example, with ids {1, 2}, items of
     * type 1 or 2 are removed and type 3 stays; an empty id list keeps everything. Both fields are
     * reassigned on the background thread, and the callback then runs on the main thread.
     */
    public void filterByTypes(@CompositionType int... typeId) {
        MainHandler.getInstance().runInBackground(() -> {
            templateBean = loadTemplateBean();
            drafts = new ArrayList<>(templateBean.items);
            for (Iterator<AllTemplateBean.TemplateItem> iterator = drafts.iterator(); iterator.hasNext(); ) {
                AllTemplateBean.TemplateItem item = iterator.next();
                boolean remove = false;
                for (int i : typeId) {
                    if (item.type == i) {
                        remove = true;
                        break;
                    }
                }
                if (remove) {
                    iterator.remove();
                }
            }
            MainHandler.getInstance().postOnMain(this::notifyDraftsChanged);
        });
    }

    /**
     * Unlike filterByTypes, keeps only the drafts whose type equals typeId.
     */
    public void filterByTypeId(@CompositionType int typeId) {
        MainHandler.getInstance().runInBackground(() -> {
            templateBean = loadTemplateBean();
            drafts = new ArrayList<>(templateBean.items);
            for (Iterator<AllTemplateBean.TemplateItem> iterator = drafts.iterator(); iterator.hasNext(); ) {
                AllTemplateBean.TemplateItem item = iterator.next();
                if (item.type != typeId) {
                    iterator.remove();
                }
            }
            MainHandler.getInstance().postOnMain(this::notifyDraftsChanged);
        });
    }

    private void notifyDraftsChanged() {
        callback.onDraftsChanged(drafts);
    }

    private void onExportClick(View view) {
        exportImage();
    }

    /**
     * Runs off the main thread for an error report. It copies each file in the app's logger
     * directory into a logger subfolder of the selected draft, then zips the whole draft folder
     * into the temp download directory under a name made from the current time in milliseconds.
     * Here version and device carry the report text and contact from reportDraft.
     */
    private void zipAndExport(String version, String device) {
        File deriFile = new File(FileUtil.getTmpDownloadDir());
        try {
            // Bundle the app's log files into the draft folder before packing it
            if (activity.getFilesDir() != null) {
                String filesFile = activity.getFilesDir().getAbsolutePath() + File.separatorChar + "logger";
                File f = new File(filesFile);
                if (f.isDirectory()) {
                    File[] files = f.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            String name = FileUtil.joinPaths(selectedItem.templateFolder, "logger", file.getName());
                            FileUtil.copyFile(file.getAbsolutePath(), name);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure while copying logs is only logged; the zip still proceeds.
            Logger.error("DraftsListHelper", e);
        }
        String zipPath = FileUtil.joinPaths(deriFile.getPath(), System.currentTimeMillis() + ".zip");
        ZipManager.zip(selectedItem.templateFolder, zipPath, new DraftUploadCallback(this, zipPath, version, device));
    }

    /**
     * Never returns null or a bean with null items, so callers can copy and edit the items
     * directly.
     */
    private AllTemplateBean loadTemplateBean() {
        AllTemplateBean bean = JFTBaseApplication.instance.getPrefs().getObject("templateAllItem", AllTemplateBean.class);
        if (bean == null) {
            bean = new AllTemplateBean();
        }
        if (bean.items == null) {
            bean.items = new ArrayList<>();
        }
        return bean;
    }

    /**
     * For each item, deletes its folder from disk, removes it from templateBean.items and drafts
     * by equality, then persists. Nothing changes if drafts is still null.
     */
    private void confirmDelete(List<AllTemplateBean.TemplateItem> items) {
        if (items == null || items.isEmpty()) return;
        ExitInputDialog exitDialog = new ExitInputDialog(activity, new ExitInputDialog.InputCallback() {
            @Override
            public void cancel() {

            }

            @Override
            public void sure(String text) {
                if (drafts != null) {
                    for (AllTemplateBean.TemplateItem item : items) {
                        FileUtil.deletePath(item.templateFolder);
                        templateBean.items.remove(item);
                        drafts.remove(item);
                    }
                    JFTBaseApplication.instance.getPrefs().putObject("templateAllItem", templateBean);
                    EventBus.getDefault().post(new RefreshDrafts());
                }
            }
        }, ExitInputDialog.DialogMode.EXIT, false);
        // One item puts its name in the title, several put the count instead; for example, 3 items
        // show 3 followed by 份.
        if (items.size() == 1){
            exitDialog.setTitleText(String.format(Locale.getDefault(), "草稿「%s」", items.get(0).name));
        }else {
            exitDialog.setTitleText(String.format(Locale.getDefault(), "草稿「%s」", items.size()+"份"));
        }
        exitDialog.setTipsText("确定要删除草稿吗? 删除后不可恢复!");
        exitDialog.show();
    }

    /**
     * Deletes the same way as confirmDelete, then clears the caller's list and runs onDone before
     * posting RefreshDrafts. So items must be a mutable list and onDone must not be null.
     */
    public void confirmDeleteDrafts(final List<AllTemplateBean.TemplateItem> items, final Runnable onDone) {
        if (items == null || items.isEmpty()) return;
        ExitInputDialog exitDialog = new ExitInputDialog(activity, new ExitInputDialog.InputCallback() {
            @Override
            public void cancel() {

            }

            @Override
            public void sure(String text) {
                if (drafts != null) {
                    for (AllTemplateBean.TemplateItem item : items) {
                        FileUtil.deletePath(item.templateFolder);
                        templateBean.items.remove(item);
                        drafts.remove(item);
                    }
                    JFTBaseApplication.instance.getPrefs().putObject("templateAllItem", templateBean);
                    items.clear();
                    onDone.run();
                    EventBus.getDefault().post(new RefreshDrafts());
                }
            }
        }, ExitInputDialog.DialogMode.EXIT, false);
        if (items.size() == 1){
            exitDialog.setTitleText(String.format(Locale.getDefault(), "草稿「%s」", items.get(0).name));
        }else {
            exitDialog.setTitleText(String.format(Locale.getDefault(), "草稿「%s」", items.size()+"份"));
        }
        exitDialog.setTipsText("确定要删除草稿吗? 删除后不可恢复!");
        exitDialog.show();
    }

    private void showErrorDialog() {
        inputDialog = new ExitInputDialog(activity, new ExitInputDialog.InputCallback() {
            @Override
            public void cancel() {

            }

            @Override
            public void sure(String text) {
                // The entered text becomes the version argument and the contact becomes the device
                // argument of the later upload.
                reportDraft(text, inputDialog.getContact());
            }
        }, ExitInputDialog.DialogMode.INPUT, false);
        inputDialog.setTitleCaption("草稿异常").setSureText("提交").showContact().setContentHint("请输入错误信息");
        inputDialog.show();
    }

    /**
     * Uniqueness is checked against the filtered drafts only, and before the emptiness test.
     * Entering the draft's current name is rejected as a duplicate, and an empty name is not
     * applied though the bean is still saved and a refresh posted.
     */
    private void showRenameDialog() {
        ExitInputDialog dialog = new ExitInputDialog(activity, new ExitInputDialog.InputCallback() {
            @Override
            public void cancel() {

            }

            @Override
            public void sure(String text) {
                if (!isNameUnique(text)) {
                    activity.showToast("草稿名字不能重复");
                    return;
                }

                if (!TextUtils.isEmpty(text) && selectedItem != null) {
                    selectedItem.name = text;
                }
                JFTBaseApplication.instance.getPrefs().putObject("templateAllItem", templateBean);
                EventBus.getDefault().post(new RefreshDrafts());
            }
        }, ExitInputDialog.DialogMode.INPUT, false);
        dialog.setTitleText("修改名称");
        dialog.setContentHint("请输入名称");
        dialog.show();
    }

    /**
     * Reached through uploadDrafts once the zip exists. It uploads to the drafts directory and
     * deletes the local zip on both failure and success. On success, the returned remote path is
     * submitted with version and device as a draft report, and either server outcome closes the
     * loading state and the progress dialog.
     */
    private void uploadDraft(String zipPath, String version, String device) {
        activity.dismissLoadingDelayed();
        ImageUploader.getInstance().upload(activity, ImageUploader.UploadDir.draftsDir, zipPath, new ImageUploader.UploadCallback() {
            @Override
            public void onFailure() {
                FileUtil.deleteFile(zipPath);
                MainHandler.getInstance().postOnMain(() -> {
                    activity.dismissLoadingDelayed();
                    progressDialog.dismiss();
                    activity.showToast("提交异常，请稍后重拾");
                });
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onProgress(long currentBytes, long totalBytes) {
                MainHandler.getInstance().postOnMain(() -> {
                    // Percentage from the byte counts: 512 of 2048 bytes gives 0.25 * 100 = 25.
                    // Float division keeps integer division from truncating the ratio to 0.
                    progressDialog.setProgress((int) ((float) currentBytes / (float) totalBytes * 100), 100, "草稿上传中");
                });
            }

            @Override
            public void onSuccess(String name, String filePath) {
                FileUtil.deleteFile(zipPath);
                activity.activityHelper.submitDraftReport(filePath, version, device, new RequestParams(false, false, new CachingResponseListener<UserReportBean>() {

                    @Override
                    public void onResult(UserReportBean t, String message, ResponseListener<UserReportBean> listener) {
                        super.onResult(t, message, listener);
                        activity.dismissLoadingDelayed();
                        progressDialog.dismiss();
                        showMessage("上报成功");
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        activity.dismissLoadingDelayed();
                        progressDialog.dismiss();
                    }
                }));
            }
        });
    }

    /**
     * Shows the loading state on the caller's thread, then runs the log copying and zipping in the
     * background.
     */
    private void reportDraft(String text, String contact) {
        activity.postLoadingState(TimelineEditHandler.LoadingType.NONE);
        MainHandler.getInstance().runInBackground(() -> zipAndExport(text, contact));
    }

    /**
     * Share path: sets the EXPORT_IMG loading state, builds the zip in the background, and
     * DraftShareCallback opens the share sheet.
     */
    private void exportImage() {
        activity.postLoadingState(TimelineEditHandler.LoadingType.EXPORT_IMG);
        MainHandler.getInstance().runInBackground(this::exportEncryptedDraft);
    }

    /**
     * Must run before any menu action, since each action reads selectedItem; excludeShare hides
     * the popup's upload entry.
     */
    public void showDraftMenu(AllTemplateBean.TemplateItem draft, boolean excludeShare) {
        this.selectedItem = draft;
        bottomMenu.setUploadHidden(excludeShare);
        bottomMenu.showAtBottom(type);
    }

    /**
     * On confirm, copies the draft on the app executor. If the copy succeeds, it closes this
     * screen and opens the editor on the copy's folder, leaving the original draft as it was; a
     * null copy shows a storage toast.
     */
    public void showCreateVideoDialog(AllTemplateBean.TemplateItem draft) {
        this.selectedItem = draft;
        ExitInputDialog exitDialog = new ExitInputDialog(activity, new ExitInputDialog.InputCallback() {
            @Override
            public void cancel() {

            }

            @Override
            public void sure(String text) {
                activity.postLoadingState(TimelineEditHandler.LoadingType.NONE);
                JFTBaseApplication.instance.getExecutor().execute(() -> {
                    if (draft != null) {
                        AllTemplateBean.TemplateItem templateItem = draft.copy();
                        if (templateItem != null) {
                            MainHandler.getInstance().postOnMain(() -> {
                                activity.dismissLoadingDelayed();
                                activity.finish();
                                ARouter.getInstance().build("/ui/edit/ActivityVEditor").withString("type_template_file", templateItem.templateFolder).navigation();
                            });
                        } else {
                            MainHandler.getInstance().postOnMain(() -> {
                                activity.dismissLoadingDelayed();
                                activity.showToast("复制出错了，您查看手机存储空间是否足够");
                            });
                        }
                    }
                });
            }
        }, ExitInputDialog.DialogMode.EXIT, false);
        exitDialog.setCancelable(true);
        exitDialog.setTitleText("温馨提示").setTipsText("是否用此录音草稿创建视频？");
        exitDialog.show();
    }


    /**
     * Exact, case-sensitive match against each name in drafts.
     */
    private boolean isNameUnique(String name) {
        for (AllTemplateBean.TemplateItem item : drafts) {
            if (item.name.equals(name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs on the app executor. The copy is inserted at index 0 of both lists so that it appears
     * first; only the save and refresh are posted to the main thread.
     */
    private void copyDrafts() {
        if (drafts != null) {
            final AllTemplateBean.TemplateItem item = selectedItem.copy();
            if (item == null) {
                MainHandler.getInstance().postOnMain(() -> {
                    activity.dismissLoadingDelayed();
                    activity.showToast("复制出错了，您查看手机存储空间是否足够");
                });
                return;
            }
            drafts.add(0, item);
            templateBean.items.add(0, item);
            MainHandler.getInstance().postOnMain(this::saveAndRefresh);
        }

    }

    private void copyDraftsInBackground() {
        activity.postLoadingState(TimelineEditHandler.LoadingType.Copy_Drafts);
        JFTBaseApplication.instance.getExecutor().execute(this::copyDrafts);
    }

    /**
     * The zip path is the draft name plus .jy.zip in the temp download directory, so repeated
     * shares of one draft use the same path; any file already there is deleted before zipping.
     */
    private void exportEncryptedDraft() {
        File dir = new File(FileUtil.getTmpDownloadDir());
        String zipPath = FileUtil.joinPaths(dir.getPath(), selectedItem.name + ".jy.zip");
        FileUtil.deleteFile(zipPath);
        // Shared drafts are packed as a password-protected zip
        ZipManager.zip(selectedItem.templateFolder, zipPath, "~jianyingdrafts!", new DraftShareCallback(this, zipPath));
    }

    // Accessors used by the zip callbacks in this package
    static JFTBaseActivity getActivity(DraftsHelper helper) {
        return helper.activity;
    }

    /**
     * Lets DraftUploadCallback start the private upload step.
     */
    static void uploadDrafts(DraftsHelper helper, String zipPath, String version, String device) {
        helper.uploadDraft(zipPath, version, device);
    }

    /**
     * Gets the drafts field itself, on the main thread, after each filter call.
     */
    public interface DraftsCallback {
        void onDraftsChanged(List<AllTemplateBean.TemplateItem> drafts);
    }
}
