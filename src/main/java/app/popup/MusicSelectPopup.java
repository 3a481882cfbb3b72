/*
 * Full-screen popup that searches music by keyword, lists the results, downloads a chosen track
 * and hands the local file back through an EventBus event. A search goes to the online or library
 * call depending on fromLibrary, and showResults merges regular and hifi entries into one list.
 * Each row's button uses the file when FileUtil already has a download for the item's URL, and
 * downloads otherwise. Hifi entries without a URL first fetch one, then download. After a download
 * succeeds, the waveform samples are loaded and the whole list rebinds, so the row can switch to
 * using the file.
 */
package app.popup;

import audio.task.MaterialVideoPresenter;

import request.RequestParams;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.PictureVideoPlayActivity;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.AudioSelectEvent;
import com.aldatro.video.model.HifiMusicUrlBean;
import com.aldatro.video.model.MusicInfoBean;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.WaveformView;

import app.ui.tools.ActivityResponseListener;

import download.DownloadManager;
import app.file.FileUtil;
import media.MediaFileUtils;
import util.KeyboardUtils;
import util.MainHandler;
import util.TimeFormatter;
import util2.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicSelectPopup extends BasePopup {

    private RecyclerView recyclerView;
    private EditText keywordInput;
    private TextView searchButton;
    private TextView emptyView;
    private RecyclerAdapter<MusicInfoBean.Item> adapter;
    private final JFTBaseActivity activity;
    private final MaterialVideoPresenter musicRepository;
    /**
     * Fixed at construction; it picks both the repository search call and which list of the
     * response is shown.
     */
    private final boolean fromLibrary;

    public MusicSelectPopup(JFTBaseActivity activity,
                            MaterialVideoPresenter repository,
                            boolean fromLibrary) {
        super(activity);
        this.activity = activity;
        this.musicRepository = repository;
        this.fromLibrary = fromLibrary;
    }

    /**
     * Only the search action triggers a query, and an empty keyword is rejected with a toast.
     * False is returned on every path, so the event is never marked consumed.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String keyword = keywordInput.getText().toString();
            if (TextUtils.isEmpty(keyword)) {
                activity.showToast("请输入搜索关键字");
                return false;
            }
            search(keyword);
        }
        return false;
    }

    /**
     * The empty-state text doubles as a tap target that plays one fixed remote video in the
     * picture library's player as an external preview.
     */
    private void onPreviewClick(View v) {
        Intent intent = new Intent(activity, PictureVideoPlayActivity.class);
        intent.putExtra("videoPath", "http://file.media.example/course/599E55EB-A854-4053-AB85-EFD531FBB68B.mp4");
        intent.putExtra("isExternalPreviewVideo", true);
        activity.startActivity(intent);
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void search(String keyword) {
        // Loading is shown before the request. Success and error both dismiss it, and the error
        // path first runs ActivityResponseListener's default handling.
        activity.postLoadingState(TimelineEditHandler.LoadingType.NONE);
        if (!fromLibrary) {
            // The two branches differ only in the repository call; results from either go through
            // showResults.
            musicRepository.searchOnline(keyword, new RequestParams(false, false,
                    new ActivityResponseListener<MusicInfoBean>(activity) {
                        @Override
                        protected void onSuccess(MusicInfoBean response) {
                            getActivity(MusicSelectPopup.this).dismissLoadingDelayed();
                            showResultsFor(MusicSelectPopup.this, response);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
                            getActivity(MusicSelectPopup.this).dismissLoadingDelayed();
                        }
                    }));
        } else {
            musicRepository.searchLibrary(keyword, new RequestParams(false, false,
                    new ActivityResponseListener<MusicInfoBean>(activity) {
                        @Override
                        protected void onSuccess(MusicInfoBean response) {
                            getActivity(MusicSelectPopup.this).dismissLoadingDelayed();
                            showResultsFor(MusicSelectPopup.this, response);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
                            getActivity(MusicSelectPopup.this).dismissLoadingDelayed();
                        }
                    }));
        }
    }

    private void showResults(MusicInfoBean bean) {
        // Library responses carry their list in data.items and online ones in data.music; a
        // missing list becomes empty, so hifi entries can still be added.
        List<MusicInfoBean.Item> items = fromLibrary ? bean.data.items : bean.data.music;
        if (items == null) {
            items = new ArrayList<>();
        }
        List<MusicInfoBean.HifiMusic> hifi = bean.data.hifiMusics;
        if (hifi != null) {
            // Hifi entries are appended to the end of the same list; for example, 3 regular and 2
            // hifi results give 5 rows with the hifi ones last.
            for (MusicInfoBean.HifiMusic h : hifi) {
                items.add(new MusicInfoBean.Item(h.name, h.avatarUrl, h.duration, h.hifiMusicId));
            }
        }
        adapter.setData(items);
        // An empty list, meaning no results of either kind, hides the list and shows the
        // empty-state text.
        if (items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void downloadAudioFile(TextView view, String url) {
        String savePath = FileUtil.getDownloadCacheDir();
        // The button change is posted to the main thread, whichever thread calls this method.
        MainHandler.getInstance().postOnMain(() -> showDownloadingState(view));
        // Saves into the download cache directory under FileUtil's key for the URL, without
        // unzipping.
        DownloadManager.downloadNoUnzip(url, savePath,
                FileUtil.getFileKey(url),
                new DownloadManager.DownloadCallbackAdapter() {
                    @Override
                    public void onSuccess(String result) {
                        // The button is re-enabled only after the waveform samples are loaded.
                        // notifyDataSetChanged then rebinds every row, so bindItem checks again
                        // for a local file.
                        WaveformView.loadSamplesSync(getActivity(MusicSelectPopup.this), result,
                                samples -> {
                                    view.setEnabled(true);
                                    getAdapter(MusicSelectPopup.this).notifyDataSetChanged();
                                });
                    }

                    @Override
                    public void onFailure() {
                        // Re-enables the button and restores the download icon so the user can tap
                        // again.
                        view.setEnabled(true);
                        getActivity(MusicSelectPopup.this).showToast("下载失败");
                        view.setBackgroundResource(R.drawable.audio_download);
                    }

                    @Override
                    public void onProgress(float progress) {
                        // Shows progress as text such as "42/100", dropping the fraction.
                        view.setText((int) progress + "/100");
                    }
                });
    }

    /**
     * A direct URL is downloaded at once; otherwise a hifi id is first exchanged for a URL; with
     * neither, nothing happens.
     */
    private void prepareAudio(TextView view, MusicInfoBean.Item item) {
        String url = item.url;
        if (!StringUtils.isEmpty(url)) {
            downloadAudioFile(view, url);
            return;
        }
        if (!StringUtils.isEmpty(item.hifiMusicId)) {
            musicRepository.getHifiMusicUrl(item.hifiMusicId,
                    new RequestParams(false, false,
                            new ActivityResponseListener<HifiMusicUrlBean>(activity) {
                                @Override
                                public void onSuccess(HifiMusicUrlBean response) {
                                    if (StringUtils.isNotEmpty(response.data.url)) {
                                        String hifiUrl = response.data.url;
                                        // The fetched URL is written back to the item, so later
                                        // binds and taps use it without asking again. An empty URL
                                        // in the response starts nothing.
                                        item.url = hifiUrl;
                                        startAudioDownload(MusicSelectPopup.this, view, hifiUrl);
                                    }
                                }
                            }));
        }
    }

    private static void showDownloadingState(TextView view) {
        // Disabling blocks repeat taps until onSuccess or onFailure enables the button again.
        view.setEnabled(false);
        view.setText("开始下载");
        view.setBackgroundResource(R.drawable.audio_downloading);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_select_music;
    }

    @Override
    protected void findViews(View anchor) {
        recyclerView = anchor.findViewById(R.id.rv_gifs);
        searchButton = anchor.findViewById(R.id.tv_search);
        keywordInput = anchor.findViewById(R.id.et_key);
        emptyView = anchor.findViewById(R.id.tv_no_musics);
        // The container is sized to the full screen height so the popup fills the screen.
        anchor.findViewById(R.id.ll_container).setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.getScreenHeight(context)));
        keywordInput.setOnEditorActionListener(this::onEditorAction);
        emptyView.setOnClickListener(this::onPreviewClick);
        anchor.findViewById(R.id.iv_close).setOnClickListener(this::onCloseClick);
        // Starts in the empty state until a search returns results.
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void onViewReady() {
        LinearLayoutManager lm = new LinearLayoutManager(context);
        lm.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(lm);
        adapter = new RecyclerAdapter<MusicInfoBean.Item>(context, new int[]{R.layout.audio_list_item_layout}) {
            @Override
            protected void bindItem(ViewHolder holder, MusicInfoBean.Item item) {
                // The title is shown when set, otherwise the name.
                holder.setText(R.id.tv_name, StringUtils.firstNonEmpty(item.title, item.name));
                // The duration is multiplied by 1000 and passed as a string, e.g. 90 becomes
                // "90000".
                holder.setText(R.id.tv_time, TimeFormatter.formatDuration("" + item.duration * 1000));
                getActivity(MusicSelectPopup.this).loadImageWithDefault((ImageView) holder.getView(R.id.iv_img),
                        item.avatarUrl, R.drawable.icon_finder_music);
                // Whether a local download exists for the URL decides the button: "使用" uses the
                // file, "下载" starts a download.
                File file = FileUtil.getDownloadFile(item.url);
                TextView useButton = (TextView) holder.getView(R.id.btn_use);
                if (file != null) {
                    useButton.setText("使用");
                    holder.setImageResource(R.id.btn_use, R.drawable.select_video_clip_output);
                    useButton.setOnClickListener(v -> useLocalFile(item, file, v));
                } else {
                    useButton.setText("下载");
                    holder.setImageResource(R.id.btn_use, R.drawable.audio_download);
                    useButton.setOnClickListener(v -> downloadOnClick(holder, item, v));
                }
                // Tapping the row opens a dialog for the downloaded file, or acts like the
                // download button; the file is the one looked up when the row was bound.
                holder.getItemView().setOnClickListener(v -> showLocalOptions(file, item, holder, v));
            }

            private void useLocalFile(MusicInfoBean.Item item, File file, View v) {
                // Packs the title, file byte length (stored in aspectRatio), path and duration
                // times 1000 into a FileInfo. It posts that as an AudioSelectEvent and finishes
                // the host activity, hiding the keyboard first.
                MediaFileUtils.FileInfo info = new MediaFileUtils.FileInfo();
                info.name = StringUtils.firstNonEmpty(item.title, item.name);
                info.aspectRatio = file.length();
                info.path = file.getAbsolutePath();
                info.durationUs = item.duration * 1000L;
                KeyboardUtils.hideKeyboard(getKeywordInput(MusicSelectPopup.this));
                org.greenrobot.eventbus.EventBus.getDefault().post(new AudioSelectEvent(info));
                getActivity(MusicSelectPopup.this).finish();
            }

            private void downloadOnClick(ViewHolder holder, MusicInfoBean.Item item, View v) {
                useOrDownload(MusicSelectPopup.this,
                        (TextView) holder.getView(R.id.btn_use), item);
            }

            private void showLocalOptions(File file, MusicInfoBean.Item item, ViewHolder holder, View v) {
                if (file != null) {
                    ScreenUtils.showPopupDialogCancelable(getActivity(MusicSelectPopup.this),
                            R.layout.popup_select_music, file.getAbsolutePath(),
                            StringUtils.firstNonEmpty(item.title, item.name),
                            !isFromLibrary(MusicSelectPopup.this));
                } else {
                    downloadOnClick(holder, item, v);
                }
            }
        };
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void bindListeners() {
        // The search button is handled by onClick below.
        searchButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // BasePopup's own click handling runs first; then the search button applies the same
        // empty-keyword rule as the keyboard's search action.
        super.onClick(v);
        if (v.getId() == R.id.tv_search) {
            String keyword = keywordInput.getText().toString();
            if (TextUtils.isEmpty(keyword)) {
                activity.showToast("请输入搜索关键字");
                return;
            }
            search(keyword);
        }
    }

    /**
     * These static accessors let the anonymous adapter and listeners reach this popup's fields.
     */
    private static EditText getKeywordInput(MusicSelectPopup popup) {
        return popup.keywordInput;
    }

    private static boolean isFromLibrary(MusicSelectPopup popup) {
        return popup.fromLibrary;
    }

    private static JFTBaseActivity getActivity(MusicSelectPopup popup) {
        return popup.activity;
    }

    private static RecyclerAdapter getAdapter(MusicSelectPopup popup) {
        return popup.adapter;
    }

    private static void startAudioDownload(MusicSelectPopup popup, TextView view, String url) {
        popup.downloadAudioFile(view, url);
    }

    private static void useOrDownload(MusicSelectPopup popup, TextView view, MusicInfoBean.Item item) {
        popup.prepareAudio(view, item);
    }

    private static void showResultsFor(MusicSelectPopup popup, MusicInfoBean bean) {
        popup.showResults(bean);
    }
}
