/*
 * Lets the user pick an audio file, splits it into a voice track and a background track through a
 * remote separation request, and keeps a list of past results. Tapping either row opens an audio
 * selector whose result comes back through onActivityResult. The chosen file must pass a length
 * check and a VIP check. Its audio track is then extracted and sent off the main thread. A success
 * puts a new item at the top of items, downloads both tracks in the background, and saves the
 * whole list under "audio_accompany_history". initLoading reads that same key back on start.
 */
package com.aldatro.video.ui.edit.func;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.reflect.TypeToken;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.AudioSeparate;
import com.aldatro.video.model.AudioSeparateItem;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.ExitInputDialog;

import app.editor2.ConvertFileManager;
import app.editor2.ViewUtils;

import app.popup.AudioSeparatePopup;

import io.reactivex.rxjava3.disposables.Disposable;

import audio.task.AudioSeparateFetcher;

import com.alibaba.android.arouter.launcher.ARouter;

import app.file.FileUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import log.Logger;

import media.MediaFileUtils;
import media.MediaFileUtils.FileInfo;

import files.FileNameUtils;

import util.FileSizeUtils;
import util.FloatFormatter;
import util.MainHandler;
import util.ShareHelper;
import util.StatusBarUtils;
import util.TimeFormatUtils;
import util.UserSession;

import date.DateUtils;

import download.DownloadManager;

/**
 * 人声背景分离工具
 */
@Route(path = "/ui/func/AudioAccompanyActivity")
public class AudioAccompanyActivity extends JFTBaseActivity {

    /**
     * Tapping this row or llAccompany opens the same selector; initViews makes both rows visible.
     */
    @BindView(R.id.ll_voice)
    ViewGroup llVoice;
    @BindView(R.id.ll_accompany)
    ViewGroup llAccompany;
    @BindView(R.id.rv_items)
    RecyclerView rvItems;
    /**
     * Written from background threads (loadHistory, downloads) and read on the main thread by the
     * adapter; CopyOnWriteArrayList copies on each write, so a reader iterating while another
     * thread adds gets a fixed snapshot instead of a ConcurrentModificationException.
     */
    private List<AudioSeparateItem> items = new CopyOnWriteArrayList<>();
    /**
     * Built in initRecyclerView over this same items list; every change to items is followed by
     * setData.
     */
    private RecyclerAdapter<AudioSeparateItem> adapter;
    /**
     * Holds only the latest separation request, which a new request overwrites and onDestroy
     * disposes.
     */
    private Disposable separateDisposable;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10081 is the request code onViewClick passes to navigation; any other request code or
        // result code is ignored.
        if (requestCode == 10081 && resultCode == 1008) {
            if (data == null) {
                return;
            }
            // Expects a Serializable FileInfo under "audioInfo"; if it is missing, an error toast
            // is shown and nothing runs.
            FileInfo audioInfo = (FileInfo) data.getSerializableExtra("audioInfo");
            if (audioInfo == null) {
                showToast("选择音频出错");
                return;
            }
            handleAudioSelected(audioInfo);
        }
    }

    private void handleAudioSelected(FileInfo audioInfo) {
        // The length check runs before the VIP check, so an over-long file is refused without
        // showing the purchase screen; a durationUs of 600000 passes and 600001 is rejected.
        if (audioInfo.durationUs > 600000L) {
            showToast("暂不支持超过10分钟的音频分离");
            return;
        }
        // Non-VIP users get the purchase screen tagged "AudioAccompany", and no separation starts.
        if (!UserSession.getInstance().isVip()) {
            showVipPurchase("AudioAccompany");
            return;
        }
        separateAudio(audioInfo);
    }

    @OnClick
    @Override
    public void onViewClick(View v) {
        super.onViewClick(v);
        // Only the two row ids are handled here; any other click goes only to the base class.
        switch (v.getId()) {
            case R.id.ll_voice:
            case R.id.ll_accompany:
                // Both rows open the selector with the same selectedType and selectFrom; the
                // request code routes the pick back to onActivityResult.
                ARouter.getInstance().build("/ui/editor/AudioSelectActivity")
                        .withInt("selectedType", 3)
                        .withInt("selectFrom", 1)
                        .withTransition(com.luck.picture.lib.R.anim.picture_anim_up_in, 0)
                        .navigation(this, 10081);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_accompany);
        // Must follow setContentView so the ids exist; it fills llVoice, llAccompany and rvItems
        // and hooks their clicks.
        ButterKnife.bind(this);
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTitleColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        setTitle(getResources().getString(R.string.activity_audio_accompany_text));
        ViewUtils.show(llVoice);
        ViewUtils.show(llAccompany);
        initRecyclerView();
    }

    /**
     * Sets up a vertical list where each row is bound from one AudioSeparateItem; tapping a row
     * opens its options menu.
     */
    private void initRecyclerView() {
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        rvItems.setLayoutManager(manager);
        adapter = new RecyclerAdapter<AudioSeparateItem>(this, items,
                new int[]{R.layout.layout_audio_separate_item}) {
            @Override
            protected void convert(ViewHolder holder, AudioSeparateItem o) {
                holder.setText(R.id.tv_title, FileUtil.getFileKey(o.localPath));
                holder.setText(R.id.tv_time, TimeFormatUtils.formatMinutesSeconds(o.duration));
                holder.setText(R.id.tv_prefix, FileNameUtils.getPrefix(o.localPath));
                holder.setText(R.id.tv_data, o.time);
                // The file size is read from disk on every bind, with 3 passed as the size unit
                // argument, then formatted with 2 and suffixed with "Mb".
                float sizeMb = (float) FileSizeUtils.getSize(o.localPath, 3);
                holder.setText(R.id.tv_size, FloatFormatter.format(sizeMb, 2) + "Mb");
                // The listener is set again on every bind, so a recycled row captures its current
                // item rather than an earlier one.
                holder.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClicked(o, v);
                    }
                });
            }

            private void onItemClicked(AudioSeparateItem o, View v) {
                openItemMenu(AudioAccompanyActivity.this, o);
            }
        };
        rvItems.setAdapter(adapter);
    }

    @Override
    public void initLoading() {
        super.initLoading();
        // The cache is read off the main thread, and loadHistory posts the list refresh back.
        MainHandler.getInstance().runInBackground(() -> loadHistory());
    }

    /**
     * Appends the cached items to whatever items already holds; a null or empty cache leaves the
     * list as it is.
     */
    private void loadHistory() {
        List<AudioSeparateItem> his = getCacheManager().getTypedObject("audio_accompany_history", new TypeToken<List<AudioSeparateItem>>() {
        }.getType());
        if (his != null && !his.isEmpty()) {
            items.addAll(his);
        }
        // The adapter is created in initRecyclerView; while it is still null, the list is filled
        // but not redrawn here.
        if (adapter != null) {
            // The list view is told of the change on the main thread.
            MainHandler.getInstance().postOnMain(() -> adapter.setData(items));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing ends the subscription, so neither onSeparateSuccess nor onSeparateError runs
        // after the activity is destroyed.
        if (separateDisposable != null) {
            separateDisposable.dispose();
        }
    }

    /**
     * Called from the extraction callback: o supplies the original path and duration for the
     * history item, while localPath is the extracted audio handed to the fetcher.
     */
    private void requestSeparate(FileInfo o, String localPath) {
        separateDisposable = AudioSeparateFetcher.fetchSeparate(this, localPath).subscribe((last) -> onSeparateSuccess(o, last),
                (t) -> onSeparateError(t));
    }

    /**
     * Ends the loading state, logs the cause and adds no item.
     */
    private void onSeparateError(Throwable t) throws Throwable {
        dismissLoadingDelayed();
        Logger.error(tag, t.getMessage());
        showToast("分离失败");
    }

    /**
     * Loading is dismissed at once; when both result URLs are empty, nothing is added or
     * downloaded.
     */
    private void onSeparateSuccess(FileInfo o, AudioSeparate last) throws Throwable {
        dismissLoadingDelayed();
        if (TextUtils.isEmpty(last.data.backAudio) && TextUtils.isEmpty(last.data.voiceAudio)) {
            showToast("无法分离出人声或背景音乐");
            return;
        }
        AudioSeparateItem item = new AudioSeparateItem();
        item.localPath = o.path;
        // In milliseconds, as durationUs holds them.
        item.duration = o.durationUs;
        item.backAudioUrl = last.data.backAudio;
        item.voidAudioUrl = last.data.voiceAudio;
        item.size = o.aspectRatio;
        item.time = DateUtils.format("yyyy-MM-dd");
        // Inserting at index 0 keeps the newest result at the top of the list.
        items.add(0, item);
        adapter.setData(items);
        // The item is shown before its tracks exist locally; backAudio and voidAudio are filled
        // later by the download callbacks.
        separateInBackground(last, item);
    }

    private void separateInBackground(AudioSeparate last, AudioSeparateItem item) {
        MainHandler.getInstance().runInBackground(() -> downloadSeparatedAudios(last, item));
    }

    /**
     * Runs on a background thread and blocks it. The latch takes one count per track: an empty URL
     * counts down at once, and a download counts down on success or failure, so await returns once
     * both are settled. For example, with only a voice URL, the back count drops immediately and
     * await waits for the voice download. A failed download leaves that local path unset.
     */
    private void downloadSeparatedAudios(AudioSeparate last, AudioSeparateItem item) {
        CountDownLatch countDownLatch = new CountDownLatch(2);
        if (TextUtils.isEmpty(last.data.backAudio)) {
            countDownLatch.countDown();
        } else {
            DownloadManager.downloadAutoName(last.data.backAudio, FileUtil.getTmpDownloadDir(), new DownloadManager.DownloadCallbackAdapter() {
                @Override
                public void onProgress(float progress) {

                }

                @Override
                public void onFailure() {
                    countDownLatch.countDown();
                }

                @Override
                public void onSuccess(String path) {
                    item.backAudio = path;
                    countDownLatch.countDown();
                }
            });
        }
        if (TextUtils.isEmpty(last.data.voiceAudio)) {
            countDownLatch.countDown();
        } else {
            DownloadManager.downloadAutoName(last.data.voiceAudio, FileUtil.getTmpDownloadDir(), new DownloadManager.DownloadCallbackAdapter() {
                @Override
                public void onProgress(float progress) {

                }

                @Override
                public void onFailure() {
                    countDownLatch.countDown();
                }

                @Override
                public void onSuccess(String path) {
                    item.voidAudio = path;
                    countDownLatch.countDown();
                }
            });
        }
        try {
            countDownLatch.await();
            // The list is saved only after both downloads, so the cached item includes the local
            // paths; an interrupt skips both the save and the dismissal.
            getCacheManager().putObject("audio_accompany_history", items);
            dismissLoadingDelayed();
        } catch (InterruptedException e) {
            Logger.error(tag, e.getMessage());
        }
    }

    /**
     * Shows the waiting state first; it is dismissed on extraction failure, on request error, on
     * an empty result, or after the downloads.
     */
    private void separateAudio(FileInfo fileInfo) {
        postLoadingState(TimelineEditHandler.LoadingType.Audio_Separate_Waiting);
        MainHandler.getInstance().runInBackground(() -> doSeparate(fileInfo));
    }

    private void doSeparate(FileInfo fileInfo) {
        // Extraction reports a local audio path; a success chains straight into requestSeparate,
        // and a failure ends loading and shows the callback's message.
        ConvertFileManager.getInstance().extractAudioTrack(this, fileInfo.path,
                new MediaFileUtils.ConvertCallback() {
                    @Override
                    public void onSuccess(String localPath) {
                        requestSeparate(fileInfo, localPath);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        dismissLoadingDelayed();
                        showToast(errorMessage);
                    }
                });
    }

    /**
     * Holds the most recently built popup; each showItemMenu replaces it.
     */
    private AudioSeparatePopup optionsDialog;

    /**
     * Share and preview act on the downloaded local paths, and updateVisibility receives whether
     * each of those paths is non-empty.
     */
    private void showItemMenu(AudioSeparateItem o) {
        optionsDialog = new AudioSeparatePopup(this, new AudioSeparatePopup.AudioSeparateListener() {
            @Override
            public void onShareBack() {
                ShareHelper.INSTANCE.share(AudioAccompanyActivity.this, o.backAudio);
            }

            @Override
            public void onBack() {
                ScreenUtils.showPopupDialogCancelable(AudioAccompanyActivity.this,
                        R.layout.activity_audio_accompany, o.backAudio, FileNameUtils.getFileName(o.backAudio), false);
            }

            @Override
            public void onShareVoid() {
                ShareHelper.INSTANCE.share(AudioAccompanyActivity.this, o.voidAudio);
            }

            @Override
            public void onVoid() {
                ScreenUtils.showPopupDialogCancelable(AudioAccompanyActivity.this,
                        R.layout.activity_audio_accompany, o.voidAudio, FileNameUtils.getFileName(o.voidAudio), false);
            }

            @Override
            public void delete() {
                deleteItem(AudioAccompanyActivity.this, o);
            }
        });
        optionsDialog.updateVisibility(R.layout.activity_audio_accompany, !TextUtils.isEmpty(o.backAudio), !TextUtils.isEmpty(o.voidAudio));
    }

    /**
     * Only "sure" changes anything: it removes the item from the list, deletes both local files,
     * saves the shortened list and redraws; cancel leaves everything as it was.
     */
    private void confirmDelete(AudioSeparateItem o) {
        ExitInputDialog exitInputDialog = new ExitInputDialog(this, new ExitInputDialog.InputCallback() {
            @Override
            public void sure(String inputStr) {
                items.remove(o);
                FileUtil.deleteFile(o.backAudio);
                FileUtil.deleteFile(o.voidAudio);
                getCacheManager().putObject("audio_accompany_history", items);
                adapter.setData(items);
            }

            @Override
            public void cancel() {

            }
        }, ExitInputDialog.DialogMode.EXIT, false);
        exitInputDialog.setTitleText("提示").setTitleText("确认要删除吗？").show();
    }

    private void deleteItem(AudioAccompanyActivity audioAccompanyActivity, AudioSeparateItem o) {
        audioAccompanyActivity.confirmDelete(o);
    }

    /**
     * Row clicks pass this activity, so the call simply forwards to showItemMenu; deleteItem
     * forwards to confirmDelete the same way.
     */
    private void openItemMenu(AudioAccompanyActivity audioAccompanyActivity, AudioSeparateItem o) {
        audioAccompanyActivity.showItemMenu(o);
    }

}
