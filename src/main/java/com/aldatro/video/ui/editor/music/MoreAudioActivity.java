/*
 * Lists the tracks of one channel whose title and id come in as intent extras, fetched once
 * through activityHelper. Each row is drawn as in AudioHotFragment: a downloaded file gives
 * select, favorite and preview, and no file gives download. Selecting posts AudioSelectEvent and
 * closes this screen. Downloads show progress on the row button and redraw the list when they
 * finish or fail, so each row works out its state again from disk.
 */
package com.aldatro.video.ui.editor.music;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.ApiResponse;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.AudioInfoBean;
import com.aldatro.video.model.AudioSelectEvent;
import com.aldatro.video.model.CacheListMusic;
import com.aldatro.video.model.MusicFavoriteEvent;
import com.aldatro.video.model.MusicInfoBean;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.WaveformView;

import request.RequestParams;

import download.DownloadManager;

import app.file.FileUtil;

import java.io.File;
import java.util.List;

import log.Logger;

import media.MediaFileUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import util.MainHandler;
import util.MusicLocalCache;
import util.StatusBarUtils;
import util.TimeFormatter;

/**
 * Reachable through this ARouter path as well as through newIntent. Either way, without the title
 * and channelId extras the fields stay null and the list request carries a null channel.
 */
@Route(path = "/ui/img/views/MoreMusicActivity")
public class MoreAudioActivity extends JFTBaseActivity {
    private String title, channelId;
    private RecyclerView recyclerView;
    private RecyclerAdapter<MusicInfoBean.Item> adapter;


    /**
     * Used by AudioHotFragment when a category is tapped.
     */
    public static Intent newIntent(Context context, String title, String channelId) {

        Intent intent = new Intent(context, MoreAudioActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("channelId", channelId);
        return intent;

    }

    @Override
    public void initData() {
        super.initData();

        // Relies on channelId having been read from the intent in initViews; only page 0 is
        // requested.
        activityHelper.loadMusicList(channelId, 0, new RequestParams(false, false, this));

    }


    @Override
    public void initLoading() {
        super.initLoading();
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        // Starts with no data; onLoginResponse fills it.
        adapter = new RecyclerAdapter<MusicInfoBean.Item>(this, new int[]{R.layout.audio_list_item_layout}) {

            @Override
            protected void convert(ViewHolder holder, MusicInfoBean.Item bean) {
                holder.setText(R.id.tv_name, bean.title + "");
                holder.setText(R.id.tv_time, TimeFormatter.formatDuration("" + bean.duration * 1000));

                loadImageWithDefault(holder.getView(R.id.iv_img), "", R.drawable.icon_finder_music);

                File file = FileUtil.getDownloadFile(bean.url);
                TextView txtButton = holder.getView(R.id.btn_use);
                ImageView iconButton = holder.getView(R.id.btn_favorite);
                // The favorite icon only shows for a file on disk, because toggleFavorite stores
                // its path.
                iconButton.setVisibility(file != null ? View.VISIBLE : View.INVISIBLE);
                if (MusicLocalCache.getInstance().containsUrl(bean.url)) {
                    iconButton.setColorFilter(getResources().getColor(R.color.primary));
                } else {
                    iconButton.setColorFilter(null);
                }
                if (file != null) {
                    txtButton.setText("使用");
                    holder.setBackgroundRes(R.id.btn_use, R.drawable.select_video_clip_output);
                    iconButton.setOnClickListener(view -> toggleFavorite(bean, file, view));
                    txtButton.setOnClickListener(v -> selectAudio(bean, file, v));
                } else {
                    txtButton.setText("下载");
                    holder.setBackgroundRes(R.id.btn_use, R.drawable.audio_download);
                    txtButton.setOnClickListener(v -> startDownloadClick(holder, bean, v));
                }
                // The row tap uses the file found at bind time, not a fresh lookup.
                holder.getConvertView().setOnClickListener(v -> onItemClick(file, bean, holder, v));

            }

            // Adds or removes the track by url in MusicLocalCache, then posts MusicFavoriteEvent
            // and redraws so the tint flips.
            private void toggleFavorite(MusicInfoBean.Item bean, File file, View view) {
                CacheListMusic.MusicItem item = CacheListMusic.covertFromInfoBean(bean);
                item.cachePath = file.getAbsolutePath();
                if (MusicLocalCache.getInstance().containsUrl(bean.url)) {
                    MusicLocalCache.getInstance().removeByUrl(item.url);
                } else {
                    MusicLocalCache.getInstance().addItem(item);
                }
                EventBus.getDefault().post(new MusicFavoriteEvent());
                adapter.notifyDataSetChanged();
            }

            // Previews a downloaded track in a popup titled by getDisplayName; without a file it
            // starts the download, as the button does.
            private void onItemClick(File file, MusicInfoBean.Item bean, ViewHolder holder, View v) {
                if (file != null) {
                    ScreenUtils.showPopupDialogSimple(MoreAudioActivity.this, R.layout.activity_more_music, file.getAbsolutePath(), getDisplayName(bean));
                } else {
                    startDownloadClick(holder, bean, v);
                }
            }

            // Posts the file as AudioSelectEvent and then finishes this activity; durationUs gets
            // bean.duration * 1000, so 8 gives 8000.
            private void selectAudio(MusicInfoBean.Item bean, File file, View v) {
                MediaFileUtils.FileInfo info = new MediaFileUtils.FileInfo();
                info.name = bean.title;
                info.aspectRatio = file.length();
                info.path = file.getAbsolutePath();
                info.durationUs = bean.duration * 1000;
                EventBus.getDefault().post(new AudioSelectEvent(info));
                finish();
            }

            private void startDownloadClick(ViewHolder holder, MusicInfoBean.Item bean, View v) {
                TextView txtButton = holder.getView(R.id.btn_use);
                downloadAudio(txtButton, bean.url);
            }
        };
        recyclerView.setAdapter(adapter);
    }

    /**
     * Prefers name and falls back to title: name "" with title "Rain" gives "Rain", and a null
     * item gives "".
     */
    private String getDisplayName(MusicInfoBean.Item item) {
        if (item == null) {
            return "";
        }
        if (!TextUtils.isEmpty(item.name)) {
            return item.name;
        }
        return item.title;
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        recyclerView = findViewById(R.id.rv_audios);

        setTitleColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);

        // Read here and used later by initData for the request and by setTitle for the bar.
        title = getIntent().getStringExtra("title");
        channelId = getIntent().getStringExtra("channelId");

        setTitle(title);


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavoriteEvent(MusicFavoriteEvent event) {
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles only AudioInfoBean replies. The adapter check skips a reply that comes before
     * initLoading has built the adapter, and a null list keeps the current rows.
     */
    @Override
    public void onLoginResponse(ApiResponse response) {
        super.onLoginResponse(response);
        try {
            if (response instanceof AudioInfoBean) {
                AudioInfoBean rsp = (AudioInfoBean) response;
                List<MusicInfoBean.Item> items = rsp.data;
                if (items != null && adapter != null) {
                    adapter.setData(items);
                }
            }

        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    /**
     * Saves the url under its file key in the download cache dir, after posting the busy state to
     * the main thread.
     */
    private void downloadAudio(TextView txtButton, String url) {
        String cacheFile = FileUtil.getDownloadCacheDir();
        MainHandler.getInstance().postOnMain(() -> setDownloadingState(txtButton));
        DownloadManager.downloadNoUnzip(url, cacheFile, FileUtil.getFileKey(url), new DownloadManager.DownloadCallbackAdapter() {
            @Override
            public void onSuccess(String absolutePath) {
                if (adapter != null) {
                    // The waveform samples are not used. Completion re-enables the button and
                    // redraws, so convert finds the file and shows the use state.
                    WaveformView.loadSamplesSync(MoreAudioActivity.this, absolutePath, waveformData -> {
                        onSamplesReady(txtButton, waveformData);
                    });
                }
            }

            private void onSamplesReady(TextView txtButton, int[] ints) {
                txtButton.setEnabled(true);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure() {
                // With no file on disk, the redraw binds the row back to its download label.
                txtButton.setEnabled(true);
                showToast("下载失败");
                txtButton.setBackgroundResource(R.drawable.audio_download);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onProgress(float progress) {
                // Progress is truncated, so 37.9 shows as "37/100".
                txtButton.setText((int) progress + "/100");
            }
        });
    }

    /**
     * Disables the button so it cannot start a second download while this one runs.
     */
    private static void setDownloadingState(TextView txtButton) {
        txtButton.setEnabled(false);
        txtButton.setText("开始下载");
        txtButton.setBackgroundResource(R.drawable.audio_downloading);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Supplies the layout that holds rv_audios, which initViews looks up.
        setContentView(R.layout.activity_more_music);
    }
}
