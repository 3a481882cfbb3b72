/*
 * Shows exported video and audio files on two swipeable tabs, where each row can be shared, have
 * its path copied or be deleted, and audio rows also open a path popup. initLoading lists both
 * kinds of file on the application's executor into pagesData, then switches to the UI thread to
 * build the pager with one RecyclerView page per list. Each page's adapter is stored in adapters
 * at the same index as its page, and a delete finds its adapter by that index. After a delete both
 * lists are read again in the background, and the affected adapter gets its fresh list half a
 * second later.
 */
package com.aldatro.video.ui.other;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.adapter.MyPageAdapter;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.ExitInputDialog;
import com.aldatro.video.widget.TipsDialog;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import files.FileNameUtils;
import app.file.FileUtil;
import log.Logger;
import media.MediaFileUtils;
import util.KeyboardUtils;
import util.MainHandler;
import util.StatusBarUtils;

@Route(path = "/ui/other/ExportPathActivity")
public class ExportPathActivity extends JFTBaseActivity {
    @BindView(R.id.viewpagertab)
    SmartTabLayout viewPagerTab;
    @BindView(R.id.viewpager)
    ViewPager viewPager;

    /**
     * Page order fixes the index scheme used everywhere else: page 0 holds videos and page 1
     * audio, matching the pagesData keys written in loadData and the order in which buildPage
     * appends to adapters.
     */
    private MyPageAdapter buildPagerAdapter() {
        List<String> titles = new ArrayList<>();
        titles.add(getResources().getString(R.string.set_export_video_path));
        titles.add(getResources().getString(R.string.set_export_audio_path));

        List<View> pages = new ArrayList<>();
        pages.add(buildPage(0));
        pages.add(buildPage(1));

        return new MyPageAdapter(pages, titles);
    }

    /**
     * Lists keyed by page index (0 videos, 1 audio); loadData replaces the whole map, so adapters
     * built earlier keep the old lists until refreshAdapter hands them new ones.
     */
    private HashMap<Integer, List<MediaFileUtils.FileInfo>> pagesData;
    private MyPageAdapter pagerAdapter;
    private MediaFileUtils mediaFileUtils;
    private TipsDialog tipsDialog;

    /**
     * Tab selected when the pager is first shown; filled from the "currentTab" intent extra by the
     * ARouter injector, otherwise 0.
     */
    @Autowired(name = "currentTab")
    public int currentTab = 0;

    /**
     * One adapter per page; index i is the adapter for page i because pages are built in the order
     * 0, 1.
     */
    private List<RecyclerAdapter<MediaFileUtils.FileInfo>> adapters = new ArrayList<>();

    /**
     * Binds the page to pagesData.get(pageIndex), so pagesData must already be loaded when this
     * runs; the adapter is also appended to adapters for later lookup by the delete dialog.
     */
    private View buildPage(int pageIndex) {
        View view = LayoutInflater.from(this).inflate(R.layout.fragment_tip_music_layout, null);
        RecyclerView recyclerView = view.findViewById(R.id.rv_audios);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerAdapter<MediaFileUtils.FileInfo> adapter = new RecyclerAdapter<MediaFileUtils.FileInfo>(this, pagesData.get(pageIndex),
                new int[]{R.layout.item_export_layout}) {
            @Override
            protected void convert(ViewHolder holder, MediaFileUtils.FileInfo item) {
                holder.setText(R.id.tv_name, item.name);
                holder.setText(R.id.tv_path, item.path);
                TextView txtPath = (TextView) holder.getView(R.id.tv_path);
                if (pageIndex == 2) {
                    loadImage((ImageView) holder.getView(R.id.iv_img), item.path);
                }
                // The view must be selected for the marquee to scroll, and a repeat limit of -1
                // makes the single-line path scroll indefinitely.
                txtPath.setSelected(true);
                txtPath.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                txtPath.setMarqueeRepeatLimit(-1);
                txtPath.setSingleLine(true);
                holder.setOnClickListener(R.id.btn_share, view ->
                        shareFile(item, view));
                holder.getView(R.id.btn_open).setOnClickListener(view ->
                        copyPath(item, view));
                // The bind-time position is kept as the row's tag so the long-click handler can
                // tell the delete dialog which entry to remove.
                holder.getItemView().setTag(holder.getItemPosition());
                holder.getItemView().setOnLongClickListener(view -> onItemLongClick(pageIndex, view));
                // Only audio rows (page 1) open the path popup on a plain click.
                if (pageIndex == 1) {
                    holder.getItemView().setOnClickListener(view -> showPathDialog(item, view));
                }
            }

            private void shareFile(MediaFileUtils.FileInfo item, View view) {
                String path = item.path;
                String name = FileNameUtils.getFileName(path);
                KeyboardUtils.shareFile(path, name);
            }

            private void copyPath(MediaFileUtils.FileInfo item, View view) {
                FileUtil.copyToClipboard(ExportPathActivity.this, item.path);
                showToast(getResources().getString(R.string.me_copy_path, item.name));
            }

            // Reads the position stored in the row tag and asks for confirmation before deleting;
            // returning true consumes the long press so no plain click follows, and a bad tag is
            // only logged.
            private boolean onItemLongClick(int pageIndex, View view) {
                try {
                    int position = (int) view.getTag();
                    showDeleteDialog(position, pageIndex);
                } catch (Exception e) {
                    Logger.error(tag, e);
                }
                return true;
            }

            private void showPathDialog(MediaFileUtils.FileInfo item, View view) {
                ScreenUtils.showPopupDialogSimple(ExportPathActivity.this, R.layout.activity_export_path,
                        item.path, item.name);
            }
        };
        recyclerView.setAdapter(adapter);
        adapters.add(adapter);
        return view;
    }

    @Override
    public void initLoading() {
        super.initLoading();
        mediaFileUtils = new MediaFileUtils();
        // mediaFileUtils must exist before loadDataAsync, because loadData calls it on the worker
        // thread.
        postLoadingState(TimelineEditHandler.LoadingType.Search_File);
        loadDataAsync(this::setupViewPager);
    }

    /**
     * Runs on the UI thread after loadData; a failure while building pages is logged and skips
     * dismissLoadingDelayed, so the loading state stays shown.
     */
    private void setupViewPager() {
        try {
            pagerAdapter = buildPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(currentTab, true);
            viewPagerTab.setViewPager(viewPager);
            // A limit of 4 exceeds the two pages, so neither page's view is destroyed while
            // swiping.
            viewPager.setOffscreenPageLimit(4);
            dismissLoadingDelayed();
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    private void onTipsClick(View view) {
        tipsDialog.show();
    }

    /**
     * Runs on a worker thread; the runnable is posted to the UI thread even when listing fails,
     * and pagesData then holds only the entries stored before the exception.
     */
    private void loadData(Runnable runnable) {
        try {
            pagesData = new HashMap<>();
            pagesData.put(0, mediaFileUtils.listVideoFiles());
            pagesData.put(1, mediaFileUtils.listAudioFiles(false));
        } catch (Exception e) {
            Logger.error(tag, e);
        }
        runOnUiThread(runnable);
    }

    /**
     * Keeps the file listing off the UI thread by running it on the application's shared executor.
     */
    private void loadDataAsync(Runnable runnable) {
        JFTBaseApplication.instance.getExecutor().execute(() ->
                loadData(runnable));
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        tipsDialog = new TipsDialog(this);
        setTitleTextColor(R.color.white);
        setTopBarColor(R.color.black);
        ((TextView) findViewById(R.id.tv_left)).setTextColor(getResources().getColor(R.color.white));
        StatusBarUtils.setLightMode(false, this);
        setTitle(getString(R.string.title_set_paths));
        ImageView rightBtn = getRightImageView();
        rightBtn.setImageResource(R.drawable.icon_setting_question);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(view ->
                onTipsClick(view));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_path);
        ButterKnife.bind(this);
    }

    /**
     * position and pageIndex pick the adapter and row as they were when the long press happened.
     */
    private void showDeleteDialog(int position, final int pageIndex) {
        ExitInputDialog exitInputDialog = new ExitInputDialog(this, new ExitInputDialog.InputCallback() {
            @Override
            public void sure(String content) {
                try {
                    RecyclerAdapter<MediaFileUtils.FileInfo> adapter =
                            adapters.get(pageIndex);
                    MediaFileUtils.FileInfo fileInfo = adapter.getData().get(position);
                    FileUtil.deleteFile(fileInfo.path);
                    // Once the file is deleted, both lists are read again in the background, and
                    // onDeleted then runs on the UI thread with the rebuilt pagesData.
                    loadDataAsync(() -> onDeleted(adapter, pageIndex));
                } catch (Exception e) {
                    Logger.error(tag, e);
                }
            }

            private void onDeleted(RecyclerAdapter<MediaFileUtils.FileInfo> adapter, int pageIndex) {
                showToast("删除成功");
                pagerAdapter.notifyDataSetChanged();
                // The adapter still holds the list from before the reload, so without this setData
                // the page would keep showing the deleted file; the new list is applied 500 ms
                // after the pager refresh.
                MainHandler.getInstance().postOnMainDelayed(() ->
                        refreshAdapter(adapter, pageIndex), 500L);
            }

            private void refreshAdapter(RecyclerAdapter<MediaFileUtils.FileInfo> adapter, int pageIndex) {
                try {
                    adapter.setData(pagesData.get(pageIndex));
                } catch (Exception e) {
                    Logger.error(tag, e);
                }
            }

            @Override
            public void cancel() {

            }
        }, ExitInputDialog.DialogMode.EXIT, false);
        exitInputDialog.setSureText("删除")
                .setTitleText("提示")
                .setTipsText("确定删除么")
        ;
        exitInputDialog.show();
    }

}
