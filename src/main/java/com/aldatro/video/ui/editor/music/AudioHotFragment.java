/*
 * Shows a vertical list of tracks from one fixed channel and a horizontal strip of music
 * categories. Both are filled from replies that onSuccess tells apart by response type. Each track
 * row is drawn from whether FileUtil already has a downloaded file for its url: rows with a file
 * offer select, favorite and preview, and rows without one offer download. A download marks the
 * button busy, writes progress into its text, and on success or failure redraws the whole adapter
 * so the row works out its state again. Favorites are kept in MusicLocalCache and announced as
 * MusicFavoriteEvent, which onFavoriteEvent here answers with a redraw.
 */
package com.aldatro.video.ui.editor.music;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.ApiResponse;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.AudioEffectCategoryBean;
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
import util.SoundPoolHolder;
import util.TimeFormatter;

public class AudioHotFragment extends JFTBaseFragment {

    @BindView(R.id.rv_audios)
    RecyclerView rvAudios;

    /**
     * Built in initData; onSuccess, onFavoriteEvent and the download callbacks call it without a
     * null check.
     */
    private RecyclerAdapter<MusicInfoBean.Item> audioAdapter;
    @BindView(R.id.more_music)
    RecyclerView moreMusic;
    /**
     * Only page 0 is ever requested; nothing here changes it.
     */
    private int page = 0;
    private Unbinder unbinder;

    /**
     * Created on the first category reply by updateCategories and reused after that.
     */
    private RecyclerAdapter<AudioEffectCategoryBean.Item> categoryAdapter;


    /**
     * The first call gives moreMusic a horizontal layout manager and an adapter, and later calls
     * only swap the data. It needs moreMusic bound, so it can only run after onCreateView.
     */
    private void updateCategories(List<AudioEffectCategoryBean.Item> items) {
        if (this.categoryAdapter == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            moreMusic.setLayoutManager(layoutManager);
            this.categoryAdapter = new RecyclerAdapter<AudioEffectCategoryBean.Item>(getContext(), items, new int[]{R.layout.music_top_category_layout}) {

                @Override
                protected void convert(ViewHolder holder, AudioEffectCategoryBean.Item bean) {
                    loadImage(holder.getView(R.id.raiv_img), bean.imageUrl);
                    holder.setText(R.id.tv_title, bean.title);
                    // A tapped category opens MoreAudioActivity, which reads this title and id
                    // from its intent and loads that channel's tracks.
                    holder.getConvertView().setOnClickListener(v -> openCategory(bean, v));
                }

                private void openCategory(AudioEffectCategoryBean.Item bean, View v) {
                    startActivity(MoreAudioActivity.newIntent(AudioHotFragment.this.getContext(), bean.title, bean.id));
                }
            };
            this.moreMusic.setAdapter(this.categoryAdapter);
        } else {
            this.categoryAdapter.setData(items);
        }
    }

    @Override
    public void onSuccess(ApiResponse apiResponse) {
        super.onSuccess(apiResponse);
        // A track-list reply replaces the rows, and a null list leaves the current rows in place.
        if (apiResponse instanceof AudioInfoBean) {
            AudioInfoBean response = (AudioInfoBean) apiResponse;
            List<MusicInfoBean.Item> items = response.data;
            if (items != null) {
                audioAdapter.setData(items);
            }
        } else if (apiResponse instanceof AudioEffectCategoryBean) {
            // Drop the category whose list is already shown here
            AudioEffectCategoryBean response = (AudioEffectCategoryBean) apiResponse;
            List<AudioEffectCategoryBean.Item> items = response.data;
            if (items == null) {
                return;
            }
            for (AudioEffectCategoryBean.Item item : items) {
                // The id matches the channel that initListeners loads into rvAudios. Breaking
                // right after remove stops the for-each before it steps the changed list, so only
                // the first match is dropped.
                if (item.id.equals("606e68031fdfd21da3a53f6e")) {
                    response.data.remove(item);
                    break;
                }
            }
            updateCategories(response.data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Fills rvAudios and moreMusic through AudioHotFragment_ViewBinding and keeps the Unbinder
        // for onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls both view fields; unbinding the same binding a second time throws
        // IllegalStateException.
        unbinder.unbind();
        SoundPoolHolder.release();
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.fragment_audio_layout, null);
    }

    @Override
    public void initData() {
        super.initData();
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        rvAudios.setLayoutManager(manager);
        // No list is passed here; rows appear only when onSuccess calls setData.
        audioAdapter = new RecyclerAdapter<MusicInfoBean.Item>(getContext(), new int[]{R.layout.audio_list_item_layout}) {

            @Override
            protected void convert(ViewHolder holder, MusicInfoBean.Item bean) {
                holder.setText(R.id.tv_name, bean.title + "");
                // The duration is scaled before formatting; for example, 12 becomes the string
                // "12000".
                holder.setText(R.id.tv_time, TimeFormatter.formatDuration("" + bean.duration * 1000));
                loadImageWithDefault(holder.getView(R.id.iv_img), "", R.drawable.icon_finder_music);
                File file = FileUtil.getDownloadFile(bean.url);
                TextView txtButton = holder.getView(R.id.btn_use);
                ImageView iconButton = holder.getView(R.id.btn_favorite);
                // The favorite icon only shows once the file is on disk, because toggleFavorite
                // stores that file's path.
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

                // A row tap previews a downloaded track by its adapter position, or else starts
                // the same download as the button.
                holder.getConvertView().setOnClickListener(v -> {
                    if (file != null) {
                        openAudio(holder.getItemPosition());
                    } else {
                        startDownloadClick(holder, bean, v);
                    }
                });
            }

            // Adds or removes the track by url in MusicLocalCache, then posts MusicFavoriteEvent
            // and redraws, so the icon tint flips when the row is bound again.
            private void toggleFavorite(MusicInfoBean.Item bean, File file, View view) {
                CacheListMusic.MusicItem item = CacheListMusic.covertFromInfoBean(bean);
                item.cachePath = file.getAbsolutePath();
                if (MusicLocalCache.getInstance().containsUrl(bean.url)) {
                    MusicLocalCache.getInstance().removeByUrl(item.url);
                } else {
                    MusicLocalCache.getInstance().addItem(item);
                }
                EventBus.getDefault().post(new MusicFavoriteEvent());
                audioAdapter.notifyDataSetChanged();
            }

            private void startDownloadClick(ViewHolder holder, MusicInfoBean.Item bean, View v) {
                TextView txtButton = holder.getView(R.id.btn_use);
                downloadAudio(txtButton, bean.url);
            }

            // Describes the local file and posts it as AudioSelectEvent; durationUs gets
            // bean.duration * 1000, so 12 gives 12000. Unlike MoreAudioActivity, nothing here
            // closes after posting.
            private void selectAudio(MusicInfoBean.Item bean, File file, View v) {
                MediaFileUtils.FileInfo info = new MediaFileUtils.FileInfo();
                info.name = bean.title;
                info.aspectRatio = file.length();
                info.path = file.getAbsolutePath();
                info.durationUs = bean.duration * 1000;

                EventBus.getDefault().post(new AudioSelectEvent(info));
            }
        };
        rvAudios.setAdapter(audioAdapter);
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setLoadingVisible(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavoriteEvent(MusicFavoriteEvent event) {
        audioAdapter.notifyDataSetChanged();
    }

    /**
     * Saves the url under FileUtil.getFileKey(url) in the download cache dir. The busy state is
     * posted to the main thread before the download starts.
     */
    private void downloadAudio(TextView txtButton, String url) {
        try {
            String cacheFile = FileUtil.getDownloadCacheDir();
            MainHandler.getInstance().postOnMain(() -> setDownloadingState(txtButton));
            DownloadManager.downloadNoUnzip(url, cacheFile, FileUtil.getFileKey(url), new DownloadManager.DownloadCallbackAdapter() {
                @Override
                public void onSuccess(String absolutePath) {
                    if (audioAdapter != null) {
                        // The host activity must be a JFTBaseActivity for this cast. The waveform
                        // samples are not used. Completion only re-enables the button and redraws,
                        // so convert finds the file and switches the row to its use state.
                        WaveformView.loadSamplesSync((JFTBaseActivity) getContext(), absolutePath, waveformData -> {
                            onSamplesReady(txtButton, waveformData);
                        });
                    }
                }

                private void onSamplesReady(TextView txtButton, int[] ints) {
                    txtButton.setEnabled(true);
                    audioAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure() {
                    // With no file on disk, the redraw binds the row back to its download label.
                    txtButton.setEnabled(true);
                    showToast("下载失败");
                    txtButton.setBackgroundResource(R.drawable.audio_download);
                    audioAdapter.notifyDataSetChanged();
                }

                @Override
                public void onProgress(float progress) {
                    // Progress is truncated, so 37.9 shows as "37/100".
                    txtButton.setText((int) progress + "/100");
                }
            });
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

    }

    /**
     * Disables the button so it cannot start a second download while this one runs.
     */
    private static void setDownloadingState(TextView txtButton) {
        txtButton.setEnabled(false);
        txtButton.setText("开始下载");
        txtButton.setBackgroundResource(R.drawable.audio_downloading);
    }

    /**
     * Reads the item again by position and checks its file again, since the file may be gone after
     * binding. An out-of-range position throws and is only logged.
     */
    private void openAudio(int position) {
        try {
            MusicInfoBean.Item bean = audioAdapter.getData().get(position);
            File file = FileUtil.getDownloadFile(bean.url);
            if (file == null) {
                showToast("音乐已被删除");
                return;
            }
            ScreenUtils.showPopupDialogCancelable(getContext(), R.layout.fragment_audio_layout, file.getAbsolutePath(), bean.title, false);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // Both replies come back through onSuccess and are told apart by type, so the order in
        // which they arrive does not matter.
        presenter.loadMusicList("606e68031fdfd21da3a53f6e", page, new RequestParams(false, false, this));
        presenter.loadMusicCategories(new RequestParams(false, false, this));
    }

}
