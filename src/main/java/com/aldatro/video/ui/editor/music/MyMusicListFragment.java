/*
 * Lists local audio and video files newest-first, filters them by a typed keyword, and lets the
 * user play, copy, delete or pick an item. Loading runs on the application executor, and the
 * result is posted to the main thread 500 ms later, where audioList is replaced and the adapter
 * refreshed. audioList always holds the full list, while the adapter shows either that list or a
 * filtered copy built by filterTask. Keyword edits are debounced 50 ms on the main handler.
 * Picking an item posts an AudioSelectEvent, and a RefreshLocalAudioEvent triggers a full reload.
 */
package com.aldatro.video.ui.editor.music;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.AudioSelectEvent;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.RefreshLocalAudioEvent;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.ExitInputDialog;
import com.aldatro.video.widget.WaveformView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.file.FileUtil;
import app.popup.ShareDeletePopup;
import org.greenrobot.eventbus.EventBus;
import log.Logger;
import media.MediaFileUtils;
import files.FileNameUtils;
import scanner.MediaKind;
import scanner.MediaScanner;
import scanner.model.MediaItem;
import util.KeyboardUtils;
import util.MainHandler;
import util.SoundPoolHolder;
import util.TimeFormatter;
import util2.StringUtils;

@SuppressLint("NonConstantResourceId")
public class MyMusicListFragment extends JFTBaseFragment {
    /**
     * These three views are filled by ButterKnife in onCreateView and nulled by unbinder in
     * onDestroyView.
     */
    @BindView(R.id.rv_audios)
    RecyclerView rvAudios;
    @BindView(R.id.rl_empty)
    RelativeLayout rlEmpty;
    @BindView(R.id.et_keyword)
    EditText etKeyword;

    private RecyclerAdapter adapter;
    /**
     * This is the full, unfiltered list. It stays null until the first load is posted back, and it
     * is only reassigned on the main thread.
     */
    private List<MediaFileUtils.FileInfo> audioList;
    private Unbinder unbinder;
    /**
     * Matching is a case-insensitive substring test on the name, so "Rain" matches "Spring
     * Rain.mp3". An empty keyword matches every item that has a name, but items with an empty name
     * are never shown while filtering. The task does nothing until both the adapter and the list
     * exist.
     */
    private final Runnable filterTask = new Runnable() {
        @Override
        public void run() {
            String keyword = etKeyword.getText().toString().toLowerCase();
            List<MediaFileUtils.FileInfo> filteredList = new ArrayList<>();

            if (adapter == null || audioList == null) {
                return;
            }
            for (MediaFileUtils.FileInfo item : audioList) {
                if (!StringUtils.isEmpty(item.name) &&
                        item.name.toLowerCase().contains(keyword)) {
                    filteredList.add(item);
                }
            }
            adapter.setData(filteredList);
        }
    };

    // 按修改时间倒序，最新的在前
    private int compareByModifiedTime(MediaFileUtils.FileInfo a, MediaFileUtils.FileInfo b) {
        try {
            if (a.lastModified == 0)
                a.lastModified = new File(a.path).lastModified();
            if (b.lastModified == 0)
                b.lastModified = new File(b.path).lastModified();

            return a.lastModified < b.lastModified ? 1 : (a.lastModified == b.lastModified ? 0 : -1);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return 0;
    }

    /**
     * The empty view follows the full list, not the filtered rows, so a keyword with no matches
     * still hides it. Nothing happens before setupRecyclerView has created the adapter.
     */
    private void refreshList() {
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                // Hands the full list to the adapter, or reapplies a keyword already typed.
                if (etKeyword.length() > 0) filterTask.run(); else adapter.setData(audioList);
                rlEmpty.setVisibility(audioList.isEmpty() ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private void loadAudioFiles() {
        try {
            // This runs on the executor thread. MediaScanner results come first, then ScreenUtils'
            // two local lists are appended before one combined sort.
            ArrayList<MediaItem> musicList = MediaScanner.getInstance(getContext()).scan(MediaKind.AUDIO);
            List<MediaFileUtils.FileInfo> loaded = new ArrayList<>();
            for (MediaItem musicItem : musicList) {
                loaded.add(new MediaFileUtils.FileInfo(musicItem.getName(), musicItem.getPath(), musicItem.getDuration(), musicItem.getSize(), musicItem.getDateModified()));
            }
            loaded.addAll(ScreenUtils.getLocalMusic(getContext()));
            loaded.addAll(ScreenUtils.getLocalVideos(getContext()));
            Collections.sort(loaded, (o1, o2) -> compareByModifiedTime(o1, o2));
            // The sorted list is handed over only on the main thread, so filterTask and
            // refreshList never see a partly built list.
            MainHandler.getInstance().postOnMainDelayed(() -> {
                audioList = loaded;
                refreshList();
            }, 500);
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    /**
     * Removing the pending task first means a burst of keystrokes triggers one filter run, 50 ms
     * after the last change.
     */
    private void scheduleFilter() {
        MainHandler.getInstance().removeCallbacks(filterTask);
        MainHandler.getInstance().postOnMainDelayed(filterTask, 50);
    }

    /**
     * The position indexes the adapter's current rows, which may be a filtered copy. The item
     * itself is captured now, so later list changes don't change which file is deleted.
     */
    private void showDeleteDialog(int position) {
        final MediaFileUtils.FileInfo target = (MediaFileUtils.FileInfo) adapter.getData().get(position);
        ExitInputDialog dialog = new ExitInputDialog(getActivity(), new ExitInputDialog.InputCallback() {

            private void notifyAdapterChanged() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void sure(String content) {
                try {
                    // The item is taken when the dialog opens and removed from the adapter's
                    // current data and from the full list.
                    ArrayList<MediaFileUtils.FileInfo> list = adapter.getData();
                    MediaFileUtils.FileInfo item = target;
                    // The row is removed before the file is deleted.
                    list.remove(item);
                    // When the adapter holds audioList itself, one removal covers both lists.
                    if (list != audioList) audioList.remove(item);
                    FileUtil.deleteFile(item.path);
                    // The adapter is refreshed 500 ms later on the main thread, by which time the
                    // deleteFile call has returned.
                    MainHandler.getInstance().postOnMainDelayed(() -> {
                        notifyAdapterChanged();
                    }, 500);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }

            @Override
            public void cancel() {

            }

        }, ExitInputDialog.DialogMode.EXIT, false);
        dialog.setSureText("删除");
        dialog.setTitleText("提示");
        dialog.setTipsText("确定删除么");
        dialog.show();
    }

    private void showItemMenu(int position) {
        try {
            // The item is captured when the menu opens, and delete looks up its current position.
            MediaFileUtils.FileInfo fileInfo = (MediaFileUtils.FileInfo) adapter.getData().get(position);
            ShareDeletePopup popup = new ShareDeletePopup(getContext(), new ShareDeletePopup.ShareDeleteListener() {
                @Override
                public void onAlbumSelected() {
                    // The index is looked up again at tap time. If the item is gone, for example
                    // after a new filter, indexOf returns -1 and no dialog opens.
                    int index = adapter.getData().indexOf(fileInfo);
                    if (index >= 0) showDeleteDialog(index);
                }

                @Override
                public void onCameraSelected() {
                    // Copies the file's path, passing the file name taken from that path as the
                    // second argument.
                    KeyboardUtils.copyText(fileInfo.path, FileNameUtils.getFileName(fileInfo.path));
                }

                @Override
                public void play() {
                    ScreenUtils.showPopupDialogSimple(getContext(), R.layout.fragment_my_music_layout, fileInfo.path, fileInfo.name);
                }
            });
            popup.showAtBottom(R.layout.fragment_my_music_layout);
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }


    @SuppressLint("NotifyDataSetChanged")
    private void loadAudioAsync() {
        // Each call starts an independent scan, and whichever result is posted last becomes
        // audioList.
        JFTBaseApplication.instance.getExecutor().execute(() -> {
            loadAudioFiles();
        });
    }

    private void setupRecyclerView() {
        if (rvAudios == null) {
            return;
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        rvAudios.setLayoutManager(layoutManager);
        adapter = new RecyclerAdapter<MediaFileUtils.FileInfo>(getContext(), new int[]{R.layout.audio_list_item_layout}) {
            @Override
            protected void convert(ViewHolder holder, MediaFileUtils.FileInfo item) {
                // Concatenating with "" turns a null name into the text "null" instead of passing
                // null to setText.
                holder.setText(R.id.tv_name, "" + item.name);
                holder.setText(R.id.tv_time, TimeFormatter.formatDuration("" + item.durationUs));
                // The position is read when the row is clicked, not when it is bound, so it stays
                // correct after rows are removed.
                holder.getConvertView().setOnClickListener(v -> {
                    showItemMenu(holder.getItemPosition());
                });
                holder.setOnClickListener(R.id.btn_use, v -> {
                    // The host must be a JFTBaseActivity for this cast to succeed. The waveform
                    // samples are requested before the selection event is posted.
                    WaveformView.preloadSamples((JFTBaseActivity) MyMusicListFragment.this.getContext(), item.path);
                    EventBus.getDefault().post(new AudioSelectEvent(item));
                });
            }
        };
        rvAudios.setAdapter(adapter);
    }

    @Override
    public void initData() {
        super.initData();
        // The adapter must exist before the load is posted back, because refreshList does nothing
        // while the adapter is null.
        setupRecyclerView();
        loadAudioAsync();
        etKeyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                scheduleFilter();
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
        // The layout is inflated with no parent.
        return getLayoutInflater().inflate(R.layout.fragment_my_music_layout, null);
    }

    @Override
    public void handEvent(BaseEvent baseEvent) {
        super.handEvent(baseEvent);
        if (baseEvent instanceof RefreshLocalAudioEvent) {
            loadAudioAsync();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The unbinder is stored so onDestroyView can clear the bound views.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pending filter is cancelled before unbinding because filterTask reads etKeyword,
        // which unbind sets to null.
        MainHandler.getInstance().removeCallbacks(filterTask);
        unbinder.unbind();
        SoundPoolHolder.release();
    }

}
