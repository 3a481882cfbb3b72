/*
 * Shows the favorites stored in MusicLocalCache and rebuilds the whole list on lazyLoad and on
 * every MusicFavoriteEvent, with an empty-state view when there are none. Each row looks for a
 * playable file in the download directory and, if none is there, at the path saved when the track
 * was favorited. With a file, the user can use it, preview it or unfavorite it; without one, the
 * button downloads item.url. ButterKnife binds the views in onCreateView and unbinds them in
 * onDestroyView, so the bound fields can only be used between those calls.
 */
package com.aldatro.video.ui.editor.music;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.AudioSelectEvent;
import com.aldatro.video.model.CacheListMusic;
import com.aldatro.video.model.MusicFavoriteEvent;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.WaveformView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import download.DownloadManager;
import app.file.FileUtil;
import log.Logger;
import media.MediaFileUtils;
import util.MainHandler;
import util.MusicLocalCache;
import util.SoundPoolHolder;
import util.TimeFormatter;
import util2.StringUtils;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class MusicFavoriteFragment extends JFTBaseFragment {
    /**
     * Binding made in onCreateView; unbinding it clears the three view fields.
     */
    private Unbinder unbinder;

    @BindView(R.id.rv_audios)
    RecyclerView rvAudios;

    @BindView(R.id.rl_empty)
    RelativeLayout rlEmpty;
    @BindView(R.id.iv_empty)
    TextView emptyTitleView;

    /**
     * Created in initData; refreshList and the download callbacks use it, so they depend on
     * initData having run.
     */
    private RecyclerAdapter<CacheListMusic.MusicItem> adapter;

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setStatusBarVisible(false);
        emptyTitleView.setText("你还没有收藏音乐");
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.fragment_music_favorite_layout, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Binding runs after super.onCreateView returns the root view, and
        // MusicFavoriteFragment_ViewBinding fills the @BindView fields from that view.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this call the bound view fields are null until the view is created again.
        unbinder.unbind();
        SoundPoolHolder.release();
    }

    private static void showDownloading(TextView applyText){
        applyText.setEnabled(false);
        applyText.setText("开始下载");
        applyText.setBackgroundResource(R.drawable.audio_downloading);
    }

    /**
     * Follows the same download flow as MoreMusicActivity, but inside a try block: if starting the
     * download throws, the button is restored and the failure toast is shown on the main thread.
     * The waveform load casts getContext() to JFTBaseActivity, so the fragment must be hosted by
     * such an activity.
     */
    private void downloadAudio(TextView applyText, String url){
        try {
            String targetDir = FileUtil.getDownloadCacheDir();
            MainHandler.getInstance().postOnMain(() -> {
                showDownloading(applyText);
            });
            DownloadManager.downloadNoUnzip(url, targetDir, FileUtil.getFileKey(url), new DownloadManager.DownloadCallbackAdapter() {
                @Override
                public void onSuccess(String localFile) {
                    if (adapter != null) {
                        WaveformView.loadSamplesSync((JFTBaseActivity) getContext(), localFile, samples -> {
                            onSamplesReady(applyText, samples);
                        });
                    }
                }

                private void onSamplesReady(TextView applyText, int[] samples) {
                    applyText.setEnabled(true);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onProgress(float percent) {
                    applyText.setText("" + (int) percent + "/100");
                }

                @Override
                public void onFailure() {
                    applyText.setEnabled(true);
                    showToast("下载失败");
                    applyText.setBackgroundResource(R.drawable.audio_download);
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e){
            Logger.error(TAG, e);
            MainHandler.getInstance().postOnMain(() -> {
                applyText.setEnabled(true);
                showToast("下载失败");
                applyText.setBackgroundResource(R.drawable.audio_download);
                adapter.notifyDataSetChanged();
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavoriteEvent(MusicFavoriteEvent event) {
        refreshList();
    }

    /**
     * Replaces the adapter's data with the current cache contents and shows rlEmpty only when the
     * list is empty.
     */
    private void refreshList(){
        List<CacheListMusic.MusicItem> items = MusicLocalCache.getInstance().getItems();
        adapter.setData(items);
        rlEmpty.setVisibility(items.size() > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void initData() {
        super.initData();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        rvAudios.setLayoutManager(layoutManager);
        adapter = new RecyclerAdapter<CacheListMusic.MusicItem>(getContext(), new int[]{R.layout.audio_list_item_layout}) {
            @Override
            protected void bindItem(ViewHolder holder, CacheListMusic.MusicItem item) {
                holder.setText(R.id.tv_name, "" + item.name);
                holder.setText(R.id.tv_time, TimeFormatter.formatDuration("" + item.duration * 1000L));
                loadImageWithDefault((ImageView) holder.getView(R.id.iv_img), item.avatarUrl, R.drawable.icon_finder_music);
                File musicFile = FileUtil.getDownloadFile(item.url);
                // 下载目录中没有时，退回到收藏时缓存的文件
                if((musicFile == null || !musicFile.exists()) && !StringUtils.isEmpty(item.cachePath)){
                    if(new File(item.cachePath).exists()) {
                        musicFile = new File(item.cachePath);
                    }
                }
                TextView useButton = (TextView) holder.getView(R.id.btn_use);
                ImageView favoriteButton = (ImageView) holder.getView(R.id.btn_favorite);
                favoriteButton.setVisibility(musicFile != null ? View.VISIBLE : View.INVISIBLE);
                favoriteButton.setColorFilter(MusicFavoriteFragment.this.getResources().getColor(R.color.primary));
                if(musicFile != null){
                    useButton.setText("使用");
                    holder.setBackgroundRes(R.id.btn_use, R.drawable.select_video_clip_output);
                    // musicFile may be reassigned above, and lambdas can only capture effectively
                    // final variables, so it is copied first.
                    File fileToUse = musicFile;
                    useButton.setOnClickListener((View v) ->{
                        useLocalFile(item, fileToUse, v);
                    });
                    favoriteButton.setOnClickListener((View v) -> {
                        removeFavorite(item, v);
                    });
                } else {
                    useButton.setText("下载");
                    holder.setBackgroundRes(R.id.btn_use, R.drawable.audio_download);
                    useButton.setOnClickListener((View v) -> {
                        onDownloadClick(holder, item, v);
                    });
                }
                // The same capture rule applies here; the row click receives the resolved file
                // even when it is null.
                File finalMusicFile = musicFile;
                holder.getRootView().setOnClickListener((View v) ->{
                    onRowClick(finalMusicFile, item, v);
                });
            }

            private void onDownloadClick(ViewHolder holder, CacheListMusic.MusicItem item, View v){
                TextView applyText = (TextView) holder.getView(R.id.btn_use);
                // Downloads item.url directly; there is no hifi URL lookup here, unlike in the
                // channel list.
                downloadAudio(applyText, item.url);
            }

            // Posts the chosen file as an AudioSelectEvent with no tag and leaves the fragment
            // open.
            private void useLocalFile(CacheListMusic.MusicItem item, File musicFile, View v){
                MediaFileUtils.FileInfo fileInfo = new MediaFileUtils.FileInfo();
                fileInfo.name = item.name;
                fileInfo.size = musicFile.length();
                fileInfo.path = musicFile.getAbsolutePath();
                fileInfo.durationUs = item.duration * 1000L;
                EventBus.getDefault().post(new AudioSelectEvent(fileInfo));
            }

            // Removes the entry by url and posts MusicFavoriteEvent; the list itself is rebuilt by
            // onFavoriteEvent, not here.
            private void removeFavorite(CacheListMusic.MusicItem item, View v){
                MusicLocalCache.getInstance().removeByUrl(item.url);
                EventBus.getDefault().post(new MusicFavoriteEvent());
            }

            // Rows without a local file ignore taps; only their button starts a download.
            private void onRowClick(File musicFile, CacheListMusic.MusicItem item, View v){
                if(musicFile != null){
                    ScreenUtils.showPopupDialogSimple(MusicFavoriteFragment.this.getContext(), R.layout.activity_more_music, musicFile.getAbsolutePath(), item.name);
                }
            }
        };
        rvAudios.setAdapter(adapter);
    }

    @Override
    public void lazyLoad() {
        super.lazyLoad();
        refreshList();
    }
}
