/*
 * Shows two lists in the music editor: a vertical list of the latest tracks and a horizontally
 * scrolling two-row grid of music categories. initListeners requests both lists, and onSuccess
 * routes each reply by its response class. Each track row checks whether the track is already on
 * disk. Downloaded rows offer use, a favorite toggle and a preview popup; other rows start a
 * download that drives the row's button and then redraws the list. Favorites live in
 * MusicLocalCache, and each change is broadcast as MusicFavoriteEvent, which this fragment also
 * receives to redraw. onSuccess relies on audioAdapter having been created in initData.
 */
package com.aldatro.video.ui.editor.music;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.AudioSelectEvent;
import com.aldatro.video.model.CacheListMusic;
import com.aldatro.video.model.MusicCategoryBean;
import com.aldatro.video.model.MusicFavoriteEvent;
import com.aldatro.video.model.MusicListBean;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.RoundedCornersTransformation;
import com.aldatro.video.widget.WaveformView;

import app.model.ApiResponse;

import request.RequestParams;

import download.DownloadManager;

import app.file.FileUtil;

import log.Logger;

import media.MediaFileUtils;

import util.MainHandler;
import util.MusicLocalCache;
import util.SoundPoolHolder;
import util.TimeFormatter;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MusicHotFragment extends JFTBaseFragment {

    /**
     * ButterKnife fills both views in onCreateView and sets them back to null in onDestroyView, so
     * they are only usable between those two calls.
     */
    @BindView(R.id.rv_audios)
    RecyclerView rvAudios;
    @BindView(R.id.more_music)
    RecyclerView moreMusic;
    /**
     * Created once in initData with no rows; each music-list response replaces its data, and
     * download callbacks and favorite events redraw it.
     */
    private RecyclerAdapter<MusicListBean.MusicItem> audioAdapter;
    /**
     * Stays null until the first category response; showCategories then builds it and reuses it
     * afterwards.
     */
    private RecyclerAdapter<MusicCategoryBean.Item> categoryAdapter;

    /**
     * Downloads the url without unzipping into the download cache folder, under the name
     * FileUtil.getFileKey gives for that url. On success the list is redrawn, and convert then
     * finds the file through FileUtil.getDownloadFile, turning the row into a downloaded row.
     */
    private void downloadMusic(final TextView tv, String url) {
        final String destinationFolder = FileUtil.getDownloadCacheDir();
        // Posted, not run inline, so the button switches to its disabled downloading look on the
        // main thread before progress updates begin.
        MainHandler.getInstance().postOnMain(() -> setDownloadingState(tv));
        DownloadManager.downloadNoUnzip(url, destinationFolder, FileUtil.getFileKey(url), new DownloadManager.DownloadCallbackAdapter() {
            @Override
            public void onSuccess(String downloadFilePath) {
                if (audioAdapter != null) {
                    // The host context is cast to JFTBaseActivity, so this only works inside such
                    // an activity. The waveform samples passed to refreshItem are ignored; only
                    // the completion of the callback matters.
                    WaveformView.loadSamplesSync(((JFTBaseActivity) getContext()), downloadFilePath, data -> refreshItem(tv, data));
                }
            }

            @Override
            public void onProgress(float progress) {
                // Progress is truncated to an int, so 42.7 is shown as "42/100".
                tv.setText((int) progress + "/100");
            }

            @Override
            public void onFailure() {
                // Re-enables the button and restores the download background; the redraw then
                // rebinds the row, so convert puts the download label back.
                tv.setEnabled(true);
                showToast("下载失败");
                tv.setBackgroundResource(R.drawable.audio_download);
                audioAdapter.notifyDataSetChanged();
            }


            // The sample data is unused; the method only re-enables the button and redraws every
            // row.
            private void refreshItem(TextView tv, int[] data) {
                tv.setEnabled(true);
                audioAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * The first call builds the adapter with the given items. Later calls only swap the data, so
     * the grid setup happens once.
     */
    private void showCategories(List<MusicCategoryBean.Item> items) {
        if (categoryAdapter == null) {
            // A span count of 2 with horizontal orientation gives two rows that scroll sideways.
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
            layoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
            moreMusic.setLayoutManager(layoutManager);
            moreMusic.setAdapter(categoryAdapter = new RecyclerAdapter<MusicCategoryBean.Item>(getContext(), items, R.layout.music_top_category_layout) {

                @Override
                protected void convert(ViewHolder h, MusicCategoryBean.Item item) {
                    // An exception while binding one cell is logged, so that cell stays partly
                    // bound instead of crashing the list.
                    try {
                        // The image is cropped to corners of radius 5, and DiskCacheStrategy.ALL
                        // caches both the source and the transformed image.
                        Glide.with(getActivity())
                                .load(item.imageUrl)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .apply(new RequestOptions().transform(
                                        new RoundedCornersTransformation(5)))
                                .into((ImageView) h.getView(R.id.raiv_img));

                        h.setText(R.id.tv_title, item.title);

                        // Opens MoreMusicActivity for the category's title, channelId and isHifi
                        // values.
                        h.getConvertView().setOnClickListener(v -> openCategory(item, v));
                    } catch (Exception ex) {
                        Logger.error(TAG, ex);
                    }
                }

                private void openCategory(MusicCategoryBean.Item item, View v) {
                    MusicHotFragment fragment = MusicHotFragment.this;
                    fragment.startIntent(MoreMusicActivity.createIntent(fragment.getActivity(), item.title, item.channelId, item.isHifi), true);
                }
            });
        } else {
            categoryAdapter.setData(items);
        }
    }

    /**
     * Disables the button and shows the start-of-download text and background until onProgress,
     * onFailure or the success redraw replaces them.
     */
    private static void setDownloadingState(TextView tv) {
        tv.setEnabled(false);
        tv.setText("开始下载");
        tv.setBackgroundResource(R.drawable.audio_downloading);
    }

    /**
     * Builds the track list with an empty adapter. Each bind decides the row's state from whether
     * the track's file exists on disk.
     */
    @Override
    public void initData() {
        super.initData();
        //音乐列表
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvAudios.setLayoutManager(layoutManager);
        rvAudios.setAdapter(audioAdapter = new RecyclerAdapter<MusicListBean.MusicItem>(getContext(), R.layout.audio_list_item_layout) {
            @Override
            protected void convert(final ViewHolder h, final MusicListBean.MusicItem item) {
                h.setText(R.id.tv_name, "" + item.name);
                // Formats the same duration * 1000 value that selectAudio stores as durationUs. A
                // duration of 30000 is passed as "30000000".
                h.setText(R.id.tv_time, TimeFormatter.formatDuration("" + item.duration * 1000L));
                loadImageWithDefault((ImageView) h.getView(R.id.iv_img), item.avatarUrl, R.drawable.icon_finder_music);
                // A non-null result marks the track as downloaded; the favorite icon, the button
                // and the row click all branch on it.
                File downloadFile = FileUtil.getDownloadFile(item.url);
                final TextView btn_use = (TextView) h.getView(R.id.btn_use);
                final ImageView btn_favorite = (ImageView) h.getView(R.id.btn_favorite);
                // INVISIBLE rather than GONE keeps the row layout the same whether or not the
                // track has been downloaded.
                btn_favorite.setVisibility(downloadFile != null ? View.VISIBLE : View.INVISIBLE);
                // The tint is cleared explicitly in the else branch because recycled rows would
                // otherwise keep a previous row's favorite tint.
                if (MusicLocalCache.getInstance().containsUrl(item.url)) {
                    btn_favorite.setColorFilter(getResources().getColor(R.color.primary));
                } else {
                    btn_favorite.setColorFilter(null);
                }
                if (downloadFile != null) {
                    btn_use.setText("使用");
                    h.setBackgroundRes(R.id.btn_use, R.drawable.select_video_clip_output);
                    // Listeners are set on every bind so a recycled view never keeps the previous
                    // row's item or file.
                    btn_use.setOnClickListener(v -> selectAudio(item, downloadFile, v));
                    btn_favorite.setOnClickListener(v -> toggleFavorite(item, downloadFile, v));
                } else {
                    btn_use.setText("下载");
                    h.setBackgroundRes(R.id.btn_use, R.drawable.audio_download);
                    btn_use.setOnClickListener(v -> downloadFromItem(h, item, v));
                }
                // The row click uses downloadFile as captured at bind time: a downloaded row opens
                // the preview popup, any other row starts the download.
                h.getConvertView().setOnClickListener(v -> onItemClick(downloadFile, h, item, v));
            }

            // Builds a FileInfo for the local file, with durationUs set to duration * 1000, and
            // posts AudioSelectEvent so the subscriber that consumes the chosen audio receives it.
            private static void selectAudio(MusicListBean.MusicItem item, File downloadFile, View v) {
                MediaFileUtils.FileInfo audioData = new MediaFileUtils.FileInfo();
                audioData.name = item.name;
                audioData.aspectRatio = downloadFile.length();
                audioData.path = downloadFile.getAbsolutePath();
                audioData.durationUs = item.duration * 1000L;
                EventBus.getDefault().post(new AudioSelectEvent(audioData));
            }

            // Removes the track from MusicLocalCache if its url is already cached, otherwise adds
            // it with cachePath set to the local file. It then broadcasts MusicFavoriteEvent and
            // redraws the rows so the tint follows.
            private void toggleFavorite(MusicListBean.MusicItem item, File downloadFile, View v) {
                CacheListMusic.MusicItem cacheItem = CacheListMusic.covertFromListBean(item);
                cacheItem.cachePath = downloadFile.getAbsolutePath();
                if (MusicLocalCache.getInstance().containsUrl(item.url)) {
                    MusicLocalCache.getInstance().removeByUrl(cacheItem.url);
                } else {
                    MusicLocalCache.getInstance().addItem(cacheItem);
                }
                EventBus.getDefault().post(new MusicFavoriteEvent());
                audioAdapter.notifyDataSetChanged();
            }

            private void downloadFromItem(ViewHolder h, MusicListBean.MusicItem item, View v) {
                startDownload(MusicHotFragment.this, (TextView) h.getView(R.id.btn_use), item.url);
            }

            private void onItemClick(File downloadFile, ViewHolder h, MusicListBean.MusicItem item, View v) {
                if (downloadFile != null) {
                    // The adapter position is read at click time, so useMusic looks the item up in
                    // the current data.
                    useMusicAt(MusicHotFragment.this, h.getItemPosition());
                } else {
                    startDownload(MusicHotFragment.this, (TextView) h.getView(R.id.btn_use), item.url);
                }
            }
        });
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setStatusBarVisible(false);
    }

    @Override
    public View createContentView() {
        // Inflated without a parent; the base fragment is expected to attach the returned view
        // itself.
        return getLayoutInflater().inflate(R.layout.fragment_music_layout, null);
    }

    /**
     * A null data payload is ignored. A music list replaces the track rows, and a category list
     * builds or refreshes the grid.
     */
    @Override
    public void onSuccess(ApiResponse apiResponse) {
        super.onSuccess(apiResponse);
        if (apiResponse instanceof MusicListBean) {
            MusicListBean.Data data = ((MusicListBean) apiResponse).data;
            if (data != null) {
                audioAdapter.setData(data.music);
            }
        } else if (apiResponse instanceof MusicCategoryBean) {
            MusicCategoryBean.Data data = ((MusicCategoryBean) apiResponse).data;
            if (data == null) {
                return;
            }
            showCategories(data.items);
        }
    }


    /**
     * Looks up the file again because it may have been deleted since the row was bound; in that
     * case a toast is shown instead of the popup. An invalid position ends in the catch and is
     * only logged.
     */
    private void useMusic(int pos) {
        try {
            MusicListBean.MusicItem musicItem = audioAdapter.getData().get(pos);
            File downloadFile = FileUtil.getDownloadFile(musicItem.url);
            if (downloadFile == null) {
                showToast("音乐已被删除");
                return;
            }
            ScreenUtils.showPopupDialogSimple(getContext(), R.layout.fragment_music_layout, downloadFile.getAbsolutePath(), musicItem.name);
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    /**
     * Set in onCreateView and used once in onDestroyView.
     */
    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View contentView = super.onCreateView(inflater, container, savedInstanceState);
        // Binding happens on the view returned by super, so the bound fields exist from here until
        // onDestroyView.
        unbinder = ButterKnife.bind(this, contentView);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbind nulls the bound fields and throws if it is called a second time for the same
        // binding.
        unbinder.unbind();
        SoundPoolHolder.release();
    }


    /**
     * Runs on the main thread for every favorite change, including the ones toggleFavorite posts,
     * so the tints here stay in sync with other screens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavoriteEvent(MusicFavoriteEvent event) {
        audioAdapter.notifyDataSetChanged();
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // Both requests report to this fragment, and their replies may reach onSuccess in either
        // order.
        templateApi.getLatestMusic(new RequestParams(false, false, this));
        templateApi.getMusicCategories(new RequestParams(false, false, this));
    }

    /**
     * These two static helpers let the adapter's inner methods reach this fragment's private
     * methods.
     */
    private static void startDownload(MusicHotFragment musicHotFragment, TextView tv, String url) {
        musicHotFragment.downloadMusic(tv, url);
    }

    private static void useMusicAt(MusicHotFragment musicHotFragment, int pos) {
        musicHotFragment.useMusic(pos);
    }
}
