/*
 * Lists the music of one channel page by page and lets the user download, preview, favorite or
 * pick a track for the editor. The intent from createIntent carries the title, channel id and hifi
 * flag, and initViews reads them. initData requests page 0 and the scroll listener requests later
 * pages; the loading flag stops the listener from sending another page request until onResponse or
 * onErrorResponse clears it. onLoginResponse merges regular and hifi entries and either replaces
 * or extends the adapter's data, depending on page. Rows without a local file start a download
 * that rebinds the list when it ends, and picking a downloaded file posts an AudioSelectEvent and
 * closes the screen.
 */
package com.aldatro.video.ui.editor.music;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.volley.VolleyError;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.AudioSelectEvent;
import com.aldatro.video.model.CacheListMusic;
import com.aldatro.video.model.HifiMusicUrlBean;
import com.aldatro.video.model.MusicFavoriteEvent;
import com.aldatro.video.model.MusicInfoBean;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.WaveformView;

import request.RequestParams;
import app.model.ApiResponse;
import app.ui.tools.ActivityResponseListener;
import download.DownloadManager;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.file.FileUtil;
import log.Logger;
import media.MediaFileUtils;
import util.MainHandler;
import util.MusicLocalCache;
import util.StatusBarUtils;
import util.TimeFormatter;
import util2.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

@Route(path = "/ui/img/views/MoreMusicActivity")
public class MoreMusicActivity extends JFTBaseActivity {
    private RecyclerView recyclerView;
    private RecyclerAdapter<MusicInfoBean.Item> adapter;

    /**
     * Index of the last requested page; onLoginResponse replaces the list when it is 0 and appends
     * otherwise.
     */
    private int page = 0;//默认为0
    /**
     * Set just before each page request is sent and cleared by any response or error; while it is
     * true the scroll listener does nothing.
     */
    private boolean loading;
    private String title;
    private String channelId;
    /**
     * Sent with every page request; read from the "iHifi" extra and false when that extra is
     * absent.
     */
    private boolean hifi;

    /**
     * The extra keys used here must match the ones initViews reads: title becomes the screen
     * title, and channelId and the hifi flag go into every page request.
     */
    public static Intent createIntent(Context context, String title, String channelId, boolean iHifi) {
        Intent intent = new Intent(context, MoreMusicActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("channelId", channelId);
        intent.putExtra("iHifi", iHifi);
        return intent;
    }

    /**
     * Switches applyText to its downloading state on the main thread, then downloads url without
     * unzipping into the download cache directory, under the key derived from url. On success or
     * failure every row is rebound, so bindItem calls FileUtil.getDownloadFile(item.url) again and
     * shows the use button once a file is found.
     */
    private void downloadAudio(TextView applyText, String url){
        String targetDir = FileUtil.getDownloadCacheDir();
        MainHandler.getInstance().postOnMain(() ->{
            showDownloading(applyText);
        });
        DownloadManager.downloadNoUnzip(url, targetDir, FileUtil.getFileKey(url), new DownloadManager.DownloadCallbackAdapter(){
            @Override
            public void onSuccess(String localFile) {
                if (adapter != null) {
                    // Rows are refreshed only after the waveform samples of the downloaded file
                    // have been loaded.
                    WaveformView.loadSamplesSync(MoreMusicActivity.this, localFile, samples -> {
                        onSamplesReady(applyText, samples);
                    });
                }
            }

            private void onSamplesReady(TextView applyText, int[] samples){
                applyText.setEnabled(true);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onProgress(float percent) {
                // Shows the integer part of percent over 100; for example 42.7 becomes "42/100".
                applyText.setText(""+(int)percent+"/100");
            }

            @Override
            public void onFailure() {
                applyText.setEnabled(true);
                showToast("下载失败");
                applyText.setBackgroundResource(R.drawable.audio_download);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Downloads item.url when it is set. Otherwise, for a hifi item, it first asks the server for
     * the URL. If both url and hifiMusicId are empty, nothing happens and the button keeps its
     * state.
     */
    private void prepareDownload(TextView applyText, MusicInfoBean.Item item){
        String url = item.url;
        if(StringUtils.isEmpty(url)){
            if(!StringUtils.isEmpty(item.hifiMusicId)) {
                //hifi获取下载链接
                activityHelper.getHifiMusicUrl(item.hifiMusicId, new RequestParams(false, false, new ActivityResponseListener<HifiMusicUrlBean>(this) {
                    @Override
                    public void onSuccess(HifiMusicUrlBean response) {
                        if(StringUtils.isNotEmpty(response.data.url)) {
                            // The fetched URL is stored back into item.url, so later binds look
                            // for the file under that URL and the next tap downloads directly. An
                            // empty URL in the response starts no download.
                            String hifiUrl = item.url = response.data.url;
                            downloadAudio(applyText, hifiUrl);
                        }
                    }
                }));
            }
            return;
        } else {
            downloadAudio(applyText, url);
        }
    }

    @Override
    public void initData() {
        super.initData();
        loading = true;
        activityHelper.getChannelMusicList(page, channelId, hifi, new RequestParams(false, false, this));
    }

    /**
     * Prefers name and falls back to title when name is null or empty; a null item gives an empty
     * string.
     */
    private String getDisplayName(MusicInfoBean.Item item) {
        if (item == null) {
            return "";
        }
        if (!TextUtils.isEmpty(item.name)) {
            return item.name;
        } else {
            return item.title;
        }
    }

    @Override
    public void initLoading() {
        super.initLoading();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RecyclerAdapter<MusicInfoBean.Item>(this, new int[]{R.layout.audio_list_item_layout}){
            @Override
            protected void bindItem(ViewHolder holder, MusicInfoBean.Item item) {
                holder.setText(R.id.tv_name, ""+item.name);
                // Multiplication binds before string concatenation, so a duration of 5 is
                // formatted from the text "5000"; useFile applies the same factor of 1000 to
                // durationUs.
                holder.setText(R.id.tv_time, TimeFormatter.formatDuration(""+item.duration * 1000));
                loadImageWithDefault((ImageView) holder.getView(R.id.iv_img), item.avatarUrl, R.drawable.icon_finder_music);
                File musicFile = FileUtil.getDownloadFile(item.url);
                TextView useButton = (TextView) holder.getView(R.id.btn_use);
                ImageView favoriteButton = (ImageView) holder.getView(R.id.btn_favorite);
                favoriteButton.setVisibility(musicFile != null ? View.VISIBLE : View.INVISIBLE);
                // The tint comes from MusicLocalCache, keyed by url, so it follows the cache
                // whenever the rows are rebound.
                if(MusicLocalCache.getInstance().containsUrl(item.url)){
                    favoriteButton.setColorFilter(getResources().getColor(R.color.primary));
                } else {
                    favoriteButton.setColorFilter(null);
                }
                if(musicFile != null){
                    useButton.setText("使用");
                    holder.setBackgroundRes(R.id.btn_use, R.drawable.select_video_clip_output);
                    useButton.setOnClickListener((View v) ->{
                        useFile(item, musicFile, v);
                    });
                    favoriteButton.setOnClickListener((View v) -> {
                        toggleFavorite(item, musicFile, v);
                    });
                } else {
                    useButton.setText("下载");
                    holder.setBackgroundRes(R.id.btn_use, R.drawable.audio_download);
                    useButton.setOnClickListener((View v) -> {
                        onDownloadClick(holder, item, v);
                    });
                }
                holder.getRootView().setOnClickListener((View v) ->{
                    onRowClick(musicFile, item, holder, v);
                });
            }

            // Hands the downloaded file, tagged with hifiMusicId, to subscribers of
            // AudioSelectEvent and then closes this screen; for example a duration of 5 gives a
            // durationUs of 5000.
            private void useFile(MusicInfoBean.Item item, File musicFile, View v){
                MediaFileUtils.FileInfo fileInfo = new MediaFileUtils.FileInfo();
                fileInfo.name = item.name;
                fileInfo.size = musicFile.length();
                fileInfo.path = musicFile.getAbsolutePath();
                fileInfo.durationUs = item.duration * 1000L;
                fileInfo.tag = item.hifiMusicId;
                EventBus.getDefault().post(new AudioSelectEvent(fileInfo));
                finish();
            }

            // Adds the item to MusicLocalCache or removes it, matching by url. It stores the
            // downloaded file's path as cachePath, so MusicFavoriteFragment can fall back to that
            // path. It then posts a MusicFavoriteEvent and rebinds the rows to update the tint.
            private void toggleFavorite(MusicInfoBean.Item item, File cacheFile, View v){
                CacheListMusic.MusicItem musicItem = CacheListMusic.covertFromInfoBean(item);
                musicItem.cachePath = cacheFile.getAbsolutePath();
                if(MusicLocalCache.getInstance().containsUrl(item.url)){
                    MusicLocalCache.getInstance().removeByUrl(musicItem.url);
                } else {
                    MusicLocalCache.getInstance().addItem(musicItem);
                }
                EventBus.getDefault().post(new MusicFavoriteEvent());
                adapter.notifyDataSetChanged();
            }

            private void onDownloadClick(ViewHolder holder, MusicInfoBean.Item item, View v){
                TextView applyText = (TextView) holder.getView(R.id.btn_use);
                prepareDownload(applyText, item);
            }

            // A downloaded track opens a preview popup with its path and display name; otherwise
            // the tap acts like the download button.
            private void onRowClick(File musicFile, MusicInfoBean.Item item, ViewHolder holder, View v){
                if(musicFile != null){
                    ScreenUtils.showPopupDialogSimple(MoreMusicActivity.this, R.layout.activity_more_music, musicFile.getAbsolutePath(), getDisplayName(item));
                } else {
                    TextView applyText = (TextView) holder.getView(R.id.btn_use);
                    prepareDownload(applyText, item);
                }
            }

            // Both bind paths mark the holder as not recyclable, so RecyclerView never reuses it
            // for another position. The button captured by a running download callback therefore
            // stays with its own row.
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position, payloads);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position);
            }
        };
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int maxThreshold = 10;// 总条数 > maxThreshold 时，到达倒数第maxThreshold条就开始加载更多；否则每次滚动都加载更多
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Returning while a page request is pending keeps repeated scroll events from
                // sending duplicate requests.
                if (loading) {
                    return;
                }
                if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int totalCount = layoutManager.getItemCount();
                    int lastItem = layoutManager.findLastCompletelyVisibleItemPosition();
                    // With no completely visible row, findLastCompletelyVisibleItemPosition
                    // returns -1, which equals totalCount - 1 for an empty list, so an empty list
                    // also counts as being at the bottom.
                    boolean isToBottom = (lastItem == layoutManager.getItemCount() - 1);
                    if(isToBottom){
                        loadNextPage();
                    } else
                    if(totalCount > maxThreshold){
                        // Only that exact position triggers a load. For example, with 30 rows it
                        // fires when row 20 is the last fully visible one; rows 21 to 28 wait for
                        // the bottom check.
                        if (lastItem == (totalCount - maxThreshold)) {
                            loadNextPage();
                        }
                    } else {
                        loadNextPage();
                    }
                }
            }

            // page is advanced before the request is sent, so onLoginResponse appends the results
            // because page is then above 0.
            private void loadNextPage(){
                loading = true;
                page++;
                activityHelper.getChannelMusicList(page, channelId, hifi, new RequestParams(false, false, MoreMusicActivity.this));
            }
        });
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        recyclerView = findViewById(R.id.rv_audios);
        setTitleBarColor(R.color.white);
        StatusBarUtils.setLightMode(false, MoreMusicActivity.this);
        title = getIntent().getStringExtra("title");
        channelId = getIntent().getStringExtra("channelId");
        hifi = getIntent().getBooleanExtra("iHifi", false);
        setTitle(title);
    }

    @Override
    public void onLoginResponse(ApiResponse response) {
        super.onLoginResponse(response);
        try {
            if (response instanceof MusicInfoBean) {
                MusicInfoBean infoBean = (MusicInfoBean) response;
                if (infoBean.data == null)
                    return;
                List<MusicInfoBean.Item> resultList = infoBean.data.music;
                if(resultList == null){
                    resultList = new ArrayList<>();
                }
                List<MusicInfoBean.HifiMusic> hifiMusics = infoBean.data.hifiMusics;
                if(hifiMusics != null){
                    for(MusicInfoBean.HifiMusic hifiMusic : hifiMusics){
                        resultList.add(new MusicInfoBean.Item(hifiMusic.name, hifiMusic.avatarUrl, hifiMusic.duration, hifiMusic.hifiMusicId));
                    }
                }
                if (adapter != null) {
                    if (page == 0) {
                        adapter.setData(resultList);
                    } else {
                        adapter.addItems(resultList);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    // Any answer or failure ends the pending page request, so a later scroll may load again.
    @Override
    public void onResponse(Object response) {
        loading = false;
        super.onResponse(response);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        loading = false;
        super.onErrorResponse(volleyError);
    }

    /**
     * Disables the button, so a second tap cannot start another download for the row, and shows
     * the starting text until progress updates replace it.
     */
    private static void showDownloading(TextView applyText){
        applyText.setEnabled(false);
        applyText.setText("开始下载");
        applyText.setBackgroundResource(R.drawable.audio_downloading);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_music);
        onInitComplete();
    }

    /**
     * Delivered on the main thread; it rebinds every row so the favorite tints match
     * MusicLocalCache.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavoriteEvent(MusicFavoriteEvent event) {
        adapter.notifyDataSetChanged();
    }
}
