/*
 * Lists audio files on the device and lets the user use, share, preview or delete each one. New
 * audio comes in two ways. A pasted share link is sent to the API for analysis, and the resulting
 * URL is downloaded as an .mp3 into MediaFileUtils.audioDir. Alternatively, ConvertFileManager
 * extracts audio as wav. The first listing runs on the app executor and is posted back to the main
 * thread. Each addition or deletion posts RefreshLocalAudioEvent, which handEvent answers by
 * listing the files again, so the list follows the disk.
 */
package com.aldatro.video.ui.editor.music;

import request.RequestParams;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.volley.VolleyError;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.entity.LocalMedia;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.AudioSelectEvent;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.MusicAnalyze;
import com.aldatro.video.model.RefreshLocalAudioEvent;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.ExitInputDialog;
import com.aldatro.video.widget.WaveformView;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsStreamingContext;

import app.editor2.ConvertFileManager;

import app.model.ApiResponse;

import download.DownloadManager;

import app.file.FileUtil;

import log.Logger;

import media.MediaFileUtils;

import util.MainHandler;
import util.SoundPoolHolder;
import util.TimeFormatter;
import util.KeyboardUtils;

import files.FileNameUtils;

import app.popup.ShareDeletePopup;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NonConstantResourceId")
public class MusicListFragment extends JFTBaseFragment {

    /**
     * ButterKnife fills these four views in onCreateView and sets them back to null in
     * onDestroyView.
     */
    @BindView(R.id.et_url)
    EditText etUrl;
    @BindView(R.id.tv_download)
    TextView tvDownload;
    @BindView(R.id.rv_audios)
    RecyclerView rvAudios;
    @BindView(R.id.ll_cut_right)
    View llCutRight;
    /**
     * Holds the last text taken from etUrl for analysis.
     */
    private String currentUrl;
    /**
     * Created in initData; every listing of local audio goes through it.
     */
    private MediaFileUtils audioManager;
    /**
     * Written by loadLocalAudios on the executor thread and by handEvent, and read on the main
     * thread by refreshAdapter.
     */
    private List<MediaFileUtils.FileInfo> audioList;
    /**
     * Declared without a type argument, so showItemMenu casts items back to FileInfo.
     */
    private RecyclerAdapter audioAdapter;

    @Override
    public void initData() {
        super.initData();
        audioManager = new MediaFileUtils();
        setupAdapter();
        // The disk scan runs on the executor, and loadLocalAudios posts refreshAdapter back to the
        // main thread.
        JFTBaseApplication.instance.getExecutor().execute(MusicListFragment.this::loadLocalAudios);
        etUrl.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
    }

    /**
     * Returns early when the views are not bound yet; handEvent calls this again while
     * audioAdapter is still null.
     */
    private void setupAdapter() {
        if (rvAudios == null) {
            return;
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvAudios.setLayoutManager(layoutManager);
        rvAudios.setAdapter(audioAdapter = new RecyclerAdapter<MediaFileUtils.FileInfo>(getContext(), R.layout.audio_list_item_layout) {
            @Override
            protected void convert(ViewHolder h, final MediaFileUtils.FileInfo item) {
                h.setText(R.id.tv_name, "" + item.name);
                h.setText(R.id.tv_time, TimeFormatter.formatDuration("" + item.durationUs));
                // The bind-time position is stored as the row's tag and read back by onItemClick.
                h.getConvertView().setTag(h.getItemPosition());
                h.getConvertView().setOnClickListener(v -> onItemClick(v));
                h.setOnClickListener(R.id.btn_use, v -> useFile(item, v));
            }

            private void onItemClick(View v) {
                showItemMenuAt(MusicListFragment.this, (Integer) v.getTag());
            }

            // The event is posted from a background thread rather than from the click, so its
            // delivery depends on each subscriber's thread mode.
            private static void useFile(MediaFileUtils.FileInfo item, View v) {
                MainHandler.getInstance().runInBackground(() -> selectFile(item));
            }

            private static void selectFile(MediaFileUtils.FileInfo item) {
                EventBus.getDefault().post(new AudioSelectEvent(item));
            }
        });
    }

    /**
     * Only the search action starts the download. Returning false leaves the event unconsumed, so
     * the default keyboard handling still runs.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            downloadFromUrl();
        }
        return false;
    }


    private void refreshAdapter() {
        audioAdapter.setData(audioList);
    }


    private void loadLocalAudios() {
        audioList = audioManager.listAudioFiles(true);
        MainHandler.getInstance().postOnMain(MusicListFragment.this::refreshAdapter);
    }

    /**
     * Empty input shows a toast and returns. Otherwise a loading indicator is shown and the link
     * is sent for analysis; the reply arrives in onSuccess, and onResponse or onErrorResponse
     * hides the indicator.
     */
    private void downloadFromUrl() {
        try {
            currentUrl = etUrl.getText().toString();
            if (TextUtils.isEmpty(currentUrl)) {
                showToast("请输入有效链接");
                return;
            }
            showLoadingAsync(TimelineEditHandler.LoadingType.NONE);
            templateApi.analyzeMusicUrl(currentUrl, new RequestParams(false, false, this));
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setStatusBarVisible(false);
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.fragment_music_list_layout, null);
    }

    /**
     * A MusicAnalyze reply starts a download of its url, using its title as the file name and
     * tvDownload as the progress button. A null data payload throws here and is only logged.
     */
    @Override
    public void onSuccess(ApiResponse apiResponse) {
        super.onSuccess(apiResponse);
        try {
            if (apiResponse instanceof MusicAnalyze) {
                MusicAnalyze analyze = (MusicAnalyze) apiResponse;
                MusicAnalyze.Data data = analyze.data;
                downloadAudio(tvDownload, data.url, data.title);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    /**
     * The button stays disabled until a toast-and-reset path or onFailure runs.
     */
    private void downloadAudio(TextView btn_use, String url, final String fileName) {
        btn_use.setEnabled(false);
        btn_use.setText("下载中");
        btn_use.setBackgroundResource(R.drawable.audio_downloading);
        // The title is cleaned by toFileName and ".mp3" is appended, so a title of "a/b" is saved
        // as "a_b.mp3".
        DownloadManager.downloadNoUnzip(url, MediaFileUtils.audioDir, toFileName(fileName) + ".mp3", new DownloadManager.DownloadCallbackAdapter() {
            @Override
            public void onSuccess(String downloadFilePath) {
                try {
                    // Probes the downloaded file with NvsStreamingContext. A missing info object
                    // or a duration of zero or less means no playable media, so the file is
                    // deleted and the link is reported as unsupported.
                    NvsAVFileInfo downloadInfo = NvsStreamingContext.getInstance().getAVFileInfo(downloadFilePath);
                    if (downloadInfo == null || downloadInfo.getDuration() <= 0) {
                        new File(downloadFilePath).delete();
                        MainHandler.getInstance().postOnMain(() -> onUnsupportedLink(btn_use));
                        return;
                    }
                    // The refresh is broadcast before the waveform loads, so the new file appears
                    // in the list right away.
                    EventBus.getDefault().post(new RefreshLocalAudioEvent());
                    MainHandler.getInstance().postOnMain(() -> loadWaveform(downloadFilePath, btn_use));
                } catch (Exception ex) {
                    Logger.error(TAG, ex);
                }
            }

            private void onUnsupportedLink(TextView btn_use) {
                try {
                    showToast("不支持此分享链接");
                    resetDownloadButton(btn_use);
                } catch (Exception ex) {
                    Logger.error(TAG, ex);
                }
            }

            // The sample data is unused; this only signals that loading finished.
            private void onDownloadFinished(TextView btn_use, int[] data) {
                showToast("下载完成");
                resetDownloadButton(btn_use);
            }

            private void loadWaveform(String downloadFilePath, TextView btn_use) {
                try {
                    WaveformView.loadSamplesSync(((JFTBaseActivity) getContext()), downloadFilePath, data -> onDownloadFinished(btn_use, data));
                } catch (Exception ex) {
                    Logger.error(TAG, ex);
                }
            }

            @Override
            public void onProgress(float progress) {
                // The raw float is shown, so 42.5 is displayed as "42.5%".
                btn_use.setText(progress + "%");
            }

            @Override
            public void onFailure() {
                btn_use.setEnabled(true);
                btn_use.setText("下载");
                showToast("下载失败");
                btn_use.setBackgroundResource(R.drawable.audio_download);
            }
        });
    }


    /**
     * String.valueOf turns a null title into "null". Slashes, backslashes and NUL characters
     * become '_', so "AC/DC" becomes "AC_DC".
     */
    private static String toFileName(String title) {
        return String.valueOf(title).replace('/', '_').replace('\\', '_').replace('\0', '_');
    }

    /**
     * Restores the button to its idle download state, with a plain primaryColor background.
     */
    private void resetDownloadButton(TextView btn_use) {
        btn_use.setText("下载");
        btn_use.setBackgroundColor(getResources().getColor(R.color.primaryColor));
        btn_use.setEnabled(true);
    }

    /**
     * Lists the files again on the calling thread. If the adapter does not exist yet, it is built;
     * otherwise its rows are replaced.
     */
    @Override
    public void handEvent(BaseEvent event) {
        super.handEvent(event);
        if (event instanceof RefreshLocalAudioEvent) {
            audioList = audioManager.listAudioFiles(true);
            if (audioAdapter == null) {
                setupAdapter();
            } else {
                audioAdapter.setData(audioList);
            }
        }
    }

    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View contentView = super.onCreateView(inflater, container, savedInstanceState);
        unbinder = ButterKnife.bind(this, contentView);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        SoundPoolHolder.release();
    }

    /**
     * Hiding the indicator here and in onResponse closes the loading shown by downloadFromUrl
     * whether the request fails or succeeds.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        hideLoadingAsync();
    }

    @Override
    public void onResponse(Object object) {
        super.onResponse(object);
        hideLoadingAsync();
    }

    /**
     * ll_cut_right extracts audio as wav; both of its callbacks hide the loading, and success
     * broadcasts a refresh. tv_download does the same as the keyboard search action.
     */
    @Override
    @OnClick({R.id.ll_cut_right, R.id.tv_download})
    public void onViewClick(View v) {
        super.onViewClick(v);
        int id = v.getId();
        if (id == R.id.ll_cut_right) {
            ConvertFileManager.extractAudio(((JFTBaseActivity) getActivity()), "wav", new ConvertFileManager.PickCallback() {
                @Override
                @SuppressLint("IntentReset")
                public void onSuccess(LocalMedia file, String outputFile) {
                    EventBus.getDefault().post(new RefreshLocalAudioEvent());
                    hideLoadingAsync();
                }

                @Override
                public void onError(LocalMedia file, String outputFile) {
                    showToast(getResources().getString(R.string.me_output_audio_fail));
                    hideLoadingAsync();
                }
            });
        } else if (id == R.id.tv_download) {
            downloadFromUrl();
        }
    }

    /**
     * Opens a bottom popup for the item at the given position: onCameraSelected shares the file,
     * onAlbumSelected asks to delete it and play opens the preview popup. An invalid position ends
     * in the catch.
     */
    private void showItemMenu(int position) {
        try {
            MediaFileUtils.FileInfo fileInfo = (MediaFileUtils.FileInfo) audioAdapter.getData().get(position);
            ShareDeletePopup deletePopup = new ShareDeletePopup(getContext(), new ShareDeletePopup.ShareDeleteListener() {

                @Override
                public void onCameraSelected() {
                    KeyboardUtils.shareFile(fileInfo.path, FileNameUtils.getFileName(fileInfo.path));
                }

                @Override
                public void onAlbumSelected() {
                    confirmDeleteAt(MusicListFragment.this, position);
                }

                @Override
                public void play() {
                    ScreenUtils.showPopupDialogSimple(getContext(), R.layout.fragment_music_list_layout, fileInfo.path, fileInfo.name);
                }
            });
            deletePopup.showAtBottom(R.layout.fragment_music_list_layout);
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    /**
     * The entry is captured when the dialog opens, and removal is by object rather than by index.
     * A change to the list before confirming therefore cannot remove a different row.
     */
    private void confirmDelete(final int position) {
        ArrayList<MediaFileUtils.FileInfo> shown = audioAdapter.getData();
        final MediaFileUtils.FileInfo chosen = position >= 0 && position < shown.size() ? shown.get(position) : null;
        ExitInputDialog dialog = new ExitInputDialog(getActivity(), new ExitInputDialog.InputCallback() {
            @Override
            public void sure(String content) {
                try {
                    // Deletes from disk, removes the entry chosen when the dialog opened, then
                    // broadcasts a refresh. An out-of-range index lands in the catch.
                    ArrayList<MediaFileUtils.FileInfo> fileDatas = audioAdapter.getData();
                    MediaFileUtils.FileInfo fileInfo = chosen;
                    FileUtil.deleteFile(fileInfo.path);
                    FileUtil.deletePath(fileInfo.path);
                    fileDatas.remove(fileInfo);
                    audioAdapter.setData(fileDatas);
                    // The broadcast makes handEvent list the disk again, replacing the locally
                    // edited list.
                    EventBus.getDefault().post(new RefreshLocalAudioEvent());
                } catch (Exception ex) {
                    Logger.error(TAG, ex);
                }
            }

            @Override
            public void cancel() {
            }
        }, ExitInputDialog.DialogMode.EXIT, false);
        dialog.setSureText("删除").setTitleText("提示").setTipsText("确定删除么");
        dialog.show();
    }

    /**
     * These two static helpers let the adapter and popup callbacks reach this fragment's private
     * methods.
     */
    private static void confirmDeleteAt(MusicListFragment musicListFragment, int position) {
        musicListFragment.confirmDelete(position);
    }

    private static void showItemMenuAt(MusicListFragment musicListFragment, int position) {
        musicListFragment.showItemMenu(position);
    }
}
