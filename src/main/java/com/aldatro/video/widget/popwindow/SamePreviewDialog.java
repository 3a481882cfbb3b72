/*
 * Shows a list of templates full screen, one page per template swiped vertically, with a close
 * button and a bottom bar for collecting and for making the same video. The constructor builds the
 * page list from the given items and the tapped one. onViewCreated binds a FragmentStateAdapter
 * that makes one SamePreviewFragment per item and records it in pages, and each page change
 * updates current and the collect label. The bar acts on current: make-same hands the button to
 * the shown page's fragment, and collect rewrites the stored collection, posts an event and calls
 * the refresh listener.
 */
package com.aldatro.video.widget.popwindow;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.aldatro.video.model.CacheListMovie;
import com.aldatro.video.model.PhotoMovieListBean;
import com.aldatro.video.model.SameCollectBean;
import com.aldatro.video.ui.same.SamePreviewFragment;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import config.ConfigStore;
import log.Logger;

/**
 * Full-screen preview of templates: the templates of the list page by page (swiped vertically),
 * starting at the one tapped. The "make the same" button downloads the shown template and opens
 * its editor; the collect button adds it to or removes it from the collected templates (stored
 * as "cacheListMovie"), tells the refresh listener and posts SameCollectBean (the favourites list
 * reloads).
 */
public class SamePreviewDialog extends DialogFragment {
    private static final String TAG = "SamePreviewDialog";
    /**
     * Store key of the whole collected list; other screens reach the same list only through this
     * key.
     */
    private static final String COLLECT_KEY = "cacheListMovie";

    /**
     * Own copy of the given list; its order is the page order, and the adapter reads it by
     * position.
     */
    private final List<PhotoMovieListBean.PhotoMovieItem> items = new ArrayList<>();
    /**
     * Template on the shown page; null only when the dialog was built without one and no page has
     * been selected yet, in which case the collect button does nothing.
     */
    private PhotoMovieListBean.PhotoMovieItem current;
    /**
     * Passed on to the download; kept non-null.
     */
    private String categoryId = "";
    private RefreshListener refreshListener;
    private ViewPager2 pager;
    private TextView collectButton;
    /** The page fragment last made for each position. */
    private final Map<Integer, SamePreviewFragment> pages = new HashMap<>();

    public interface RefreshListener {
        void refresh();
    }

    /**
     * Used when the system recreates the fragment; items stays empty, so onCreate closes the
     * dialog.
     */
    public SamePreviewDialog() {
    }

    public SamePreviewDialog(List<PhotoMovieListBean.PhotoMovieItem> items, PhotoMovieListBean.PhotoMovieItem item) {
        this(items, item, "");
    }

    public SamePreviewDialog(List<PhotoMovieListBean.PhotoMovieItem> items, PhotoMovieListBean.PhotoMovieItem item, String categoryId) {
        if (items != null) {
            this.items.addAll(items);
        }
        // contains compares with equals, so the tapped item is put first only when absent: for
        // items [A, B], tapping C gives pages [C, A, B] and starts on page 0, while tapping B
        // keeps [A, B] and starts on page 1.
        if (item != null && !this.items.contains(item)) {
            this.items.add(0, item);
        }
        this.current = item;
        this.categoryId = categoryId == null ? "" : categoryId;
    }

    public void setRefreshListener(RefreshListener listener) {
        this.refreshListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system: the templates and listener are not kept, so close.
        if (savedInstanceState != null && items.isEmpty()) {
            dismissAllowingStateLoss();
        }
    }

    public void showDialog(FragmentManager manager, String tag) {
        // show would throw once the host has saved its state, so in that case the dialog is simply
        // not shown.
        if (isAdded() || manager.isStateSaved()) {
            return;
        }
        show(manager, tag);
    }

    /** Shows the dialog even when the host has already saved its state. */
    public void showSafely(FragmentManager manager, String tag) {
        if (isAdded()) {
            return;
        }
        try {
            // Unlike show, this add may be lost if the host is later restored; a recreated dialog
            // then has no items and closes itself in onCreate.
            manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Logger.error(TAG, e);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Full-screen theme without a title bar, so the pager can cover the whole screen.
        Dialog dialog = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Done in onStart, once the dialog's window is showing: it stretches the window over
            // the full screen and keeps it black behind the pages.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        float density = getResources().getDisplayMetrics().density;
        // 16 dp in pixels; at density 3 this is 48 px.
        int pad = (int) (16 * density);
        FrameLayout root = new FrameLayout(requireContext());
        root.setBackgroundColor(Color.BLACK);

        pager = new ViewPager2(requireContext());
        // The pager is built in code, so it has no id from a layout, and view state is saved by
        // id.
        pager.setId(View.generateViewId());
        pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView close = new TextView(requireContext());
        close.setText("✕");
        close.setTextColor(Color.WHITE);
        close.setTextSize(20);
        close.setPadding(pad, pad, pad, pad);
        close.setBackgroundColor(Color.parseColor("#99000000"));
        close.setOnClickListener(v -> dismissAllowingStateLoss());
        // At the top right: the page's 播放 lies at its top left.
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        LinearLayout bar = new LinearLayout(requireContext());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        // Double bottom padding keeps the buttons clear of the screen's lower edge.
        bar.setPadding(pad, pad, pad, pad * 2);
        collectButton = button("收藏", Color.parseColor("#99000000"), density);
        collectButton.setOnClickListener(v -> toggleCollect());
        TextView make = button("做同款", Color.parseColor("#D32F2F"), density);
        make.setOnClickListener(v -> makeSame(make));
        // Weights 1 and 2 give the collect button a third of the width left after padding and
        // margin, and make-same two thirds; both are 44 dp high.
        LinearLayout.LayoutParams collectLp = new LinearLayout.LayoutParams(0, (int) (44 * density), 1);
        collectLp.setMarginEnd(pad);
        bar.addView(collectButton, collectLp);
        bar.addView(make, new LinearLayout.LayoutParams(0, (int) (44 * density), 2));
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    private TextView button(String text, int color, float density) {
        TextView button = new TextView(requireContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(15);
        button.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        // A 22 dp radius on a 44 dp high button rounds its ends into half circles.
        background.setCornerRadius(22 * density);
        button.setBackground(background);
        return button;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view can be made again for the same dialog, so fragments recorded for an earlier
        // pager are dropped.
        pages.clear();
        // Binds the page fragments to this dialog's child fragments and lifecycle.
        pager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                SamePreviewFragment page = SamePreviewFragment.newInstance(items.get(position));
                // Replaces any earlier entry for the position, so makeSame finds the latest
                // fragment made for it.
                pages.put(position, page);
                return page;
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        });
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Keeps current in step with the shown page so both buttons act on it.
                current = items.get(position);
                updateCollectButton();
            }
        });
        // indexOf gives -1 when current is null or not in the list, which starts on page 0.
        int start = Math.max(0, items.indexOf(current));
        // Jumps straight to the page without the scroll animation.
        pager.setCurrentItem(start, false);
        // Sets the label at once instead of waiting for a page change.
        updateCollectButton();
    }

    private void makeSame(TextView button) {
        // No entry, or a fragment that is not attached, means the tap does nothing.
        SamePreviewFragment page = pages.get(pager.getCurrentItem());
        if (page != null && page.isAdded()) {
            // No finish callback: the page still needs its activity after the download (the
            // composition is parsed in the background, then the picker opens from it).
            page.bindDownloadButton(button, categoryId, null);
        }
    }

    private List<PhotoMovieListBean.PhotoMovieItem> collected() {
        CacheListMovie cache = ConfigStore.getInstance().getObject(COLLECT_KEY, CacheListMovie.class);
        // A missing store entry or list reads as empty; the list returned is changed and written
        // back by toggleCollect.
        return cache != null && cache.items != null ? cache.items : new ArrayList<>();
    }

    private int indexOfCollected(List<PhotoMovieListBean.PhotoMovieItem> list, PhotoMovieListBean.PhotoMovieItem item) {
        for (int i = 0; i < list.size(); i++) {
            PhotoMovieListBean.PhotoMovieItem other = list.get(i);
            // Matches the same object, or an equal non-empty id; an item whose id is empty matches
            // only itself. A stored item with id "7" matches a shown item with id "7" even when
            // they are different objects.
            if (other == item || (!TextUtils.isEmpty(item.id) && item.id.equals(other.id))) {
                return i;
            }
        }
        return -1;
    }

    private void updateCollectButton() {
        // Before the view exists, or with no shown template, there is nothing to label.
        if (collectButton == null || current == null) {
            return;
        }
        // Reads the store on every call, so the label follows changes made elsewhere.
        collectButton.setText(indexOfCollected(collected(), current) >= 0 ? "已收藏" : "收藏");
    }

    private void toggleCollect() {
        if (current == null) {
            return;
        }
        List<PhotoMovieListBean.PhotoMovieItem> list = collected();
        int index = indexOfCollected(list, current);
        if (index >= 0) {
            // Already collected: this tap removes it.
            list.remove(index);
        } else {
            // The newest collected item goes first.
            list.add(0, current);
        }
        CacheListMovie cache = new CacheListMovie();
        cache.items = list;
        // Writes the whole list back, replacing the stored one.
        ConfigStore.getInstance().putObject(COLLECT_KEY, cache);
        // Posted after the write, so subscribers that reload read the new list.
        EventBus.getDefault().post(new SameCollectBean());
        updateCollectButton();
        // Called last, after the store and the label are updated.
        if (refreshListener != null) {
            refreshListener.refresh();
        }
    }
}
