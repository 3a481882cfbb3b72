/*
 * Shows a horizontal list of downloadable transition packages fetched from the api, with a leading
 * entry that clears the transition. Tapping an entry either reports "none" to the listener, or
 * downloads and unzips that package and reports the unzipped path once done. The shared
 * selectedPosition drives the highlight in every bound row and decides whether a finished download
 * is still wanted. After the list loads, selectTailItem re-selects the entry whose zipUrl matches
 * the clip's tailId. The view is bound through ButterKnife in onCreateView, the adapter is built
 * in initData, and loading starts in initListeners.
 */
package com.aldatro.video.ui.same;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import request.RequestParams;

import app.file.FileUtil;

import app.network.CachingResponseListener;

import request.ResponseListener;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.TranslationBean;
import com.aldatro.video.ui.template.model.ClipTransInfo;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.widget.CenterLayoutManager;
import com.widget.CirclePercentView;

import download.DownloadManager;

import transition.TransitionLoader;

import log.Logger;

import java.util.Collections;
import java.util.List;

import util.HashUtils;
import util.StatusBarUtils;

public class TransPagFragment extends JFTBaseFragment {


    private Unbinder unbinder;

    @BindView(R.id.rv_sames)
    RecyclerView rvSames;

    /**
     * Clip's current transition pair; its tail and tailId decide which entry is restored as
     * selected after loading, and null skips the restore.
     */
    private MediaAsset.ClipTranslationPair clipPair;

    /**
     * Receives the none, selected and restored events; every call site checks it for null.
     */
    private TransFragment.TransitionListener transListener;

    /**
     * The arguments are stored straight into fields rather than a Bundle, and any of them may be
     * null.
     */
    public static TransPagFragment newInstance(MediaAsset.ClipTranslationPair item, TransitionLoader.TransitionType transType, TransFragment.TransitionListener transListener) {
        TransPagFragment fragment = new TransPagFragment();
        fragment.clipPair = item;
        fragment.transType = transType;
        fragment.transListener = transListener;
        return fragment;
    }

    private CenterLayoutManager layoutManager;
    private RecyclerAdapter<TranslationBean.TranslationItem> adapter;
    /**
     * Transition type this page stands for, compared in onTransTypeChanged and passed back in
     * onTransRestored.
     */
    public  TransitionLoader.TransitionType  transType;

    private void loadTranslations() {
        api.getTranslations(new RequestParams(false, false, new CachingResponseListener<TranslationBean>() {
            @Override
            public void onResponse(TranslationBean o, String errMsg, ResponseListener<TranslationBean> callback) {
                // The caching base handler runs first, before the checks that may drop the
                // response.
                super.onResponse(o, errMsg, callback);
                // A response that arrives before setupRecyclerView has built the adapter is
                // dropped.
                if (adapter == null) {
                    return;
                }
                if (o == null || o.data == null) {
                    return;
                }

                // Leading entry that clears the transition
                TranslationBean.TranslationItem none = new TranslationBean.TranslationItem();
                none.title = "无";
                // Prepending makes index 0 always the clearing entry, which convert and the click
                // handler rely on. It also shifts every server item by one, so the
                // selectedPosition values match adapter indices.
                o.data.add(0, none);

                adapter.setData(o.data);
                // Runs after setData so the indices it searches match the shown rows.
                selectTailItem();
            }
        }));
    }

    /**
     * -1 means nothing is selected, 0 is the clearing entry, and any other value is an index into
     * the adapter data.
     */
    private int selectedPosition = -1;

    private void setupRecyclerView() {
        try {
            layoutManager = new CenterLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvSames.setLayoutManager(layoutManager);
            // Together with setIsRecyclable(false) in both bind methods, this keeps up to 100
            // off-screen rows alive. Their click listeners capture the holder and the progress
            // view.
            rvSames.setItemViewCacheSize(100);

            adapter = new RecyclerAdapter<TranslationBean.TranslationItem>(getContext(), new int[]{R.layout.item_anim_view}) {
                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                    holder.setIsRecyclable(false);
                    super.onBindViewHolder(holder, position, payloads);
                }

                @Override
                protected void convert(final ViewHolder holder, final TranslationBean.TranslationItem item) {
                    try {

                        // Row 0 shows a centred local icon instead of loading a previewUrl.
                        if (holder.getItemPosition() == 0) {
                            ImageView imageView = holder.getView(R.id.iv_img);
                            imageView.setScaleType(ImageView.ScaleType.CENTER);
                            holder.setImageResource(R.id.iv_img, R.drawable.icon_none);
                        } else {
                            loadImage(holder.getView(R.id.iv_img), item.previewUrl);
                        }

                        // A row is highlighted only when it is the selected one. Selecting the
                        // clearing entry (0) or nothing (-1) leaves every background hidden.
                        if (selectedPosition != 0) {
                            holder.setVisible(

                                    R.id.iv_img_bg, selectedPosition == holder.getItemPosition()
                            );
                        } else {
                            holder.setVisible(R.id.iv_img_bg, false);
                        }
                        holder.setText(R.id.tv_name, item.title);
                        holder.getItemView().setTag(item);

                        CirclePercentView progress = holder.getView(R.id.progress_circular);
                        if (item.isDownloading) {
                            progress.setVisibility(View.VISIBLE);
                            // The shown percentage is half the reported progress, e.g. 80 shows
                            // 40.
                            progress.setPercentage(item.downloadingProgress / 2f);
                        } else {
                            progress.setVisibility(View.INVISIBLE);
                        }
                        holder.getItemView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {

                                    // The item is read from the tag set in convert, not from the
                                    // captured parameter.
                                    TranslationBean.TranslationItem item = (TranslationBean.TranslationItem) v.getTag();

                                    // The position is read when the click happens, so it reflects
                                    // the current adapter order.
                                    selectedPosition = holder.getItemPosition();

                                    if (selectedPosition == 0) {
                                        //none

                                        if (transListener != null) {
                                            transListener.onNoneSelected();
                                        }
                                    } else {
                                        //download
                                        downloadItem(item, progress);
                                    }
                                    // Rebinds every row so the highlight moves to the new
                                    // selection.
                                    notifyDataSetChanged();
                                } catch (Exception e) {
                                    Logger.printException(TAG, e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Logger.error("RecyclerAdapter", e.getMessage());
                    }
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    holder.setIsRecyclable(false);

                    super.onBindViewHolder(holder, position);
                }
            };
            rvSames.setAdapter(adapter);
        } catch (Exception e) {
            Logger.error("RecyclerAdapter", e.getMessage());
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void downloadItem(TranslationBean.TranslationItem item, CirclePercentView progress) {
        item.isDownloading = true;
        adapter.notifyDataSetChanged();

        DownloadManager.downloadAndUnzip(item.zipUrl, FileUtil.getMovieUnzipDownloadDir(), HashUtils.hash(FileUtil.getFileKey(item.zipUrl)), new DownloadManager.DownloadCallbackAdapter() {
            @Override
            public void onSuccess(String path) {
                item.isDownloading = false;
                adapter.notifyDataSetChanged();

                // A finished download is reported only if its item is still the selected one. For
                // example, tap row 3 and then row 5 before row 3 finishes: selectedPosition is 5
                // and indexOf gives 3, so nothing is sent.
                if (transListener != null && adapter.getData().indexOf(item) == selectedPosition) {
                    // Both ends use the remoteUrl type. The report always names the pags type,
                    // whatever transType holds.
                    ClipTransInfo  trans = new ClipTransInfo(MediaAsset.ClipTranslationType.remoteUrl, MediaAsset.ClipTranslationType.remoteUrl, Collections.emptyList(), "", "");
                    trans.zipUrl = item.zipUrl;
                    trans.cacheFilePath = path;
                    transListener.onTransSelected(trans, TransitionLoader.TransitionType.pags);
                }
            }

            @Override
            public void onProgress(float downloadingProgress) {
                item.downloadingProgress = downloadingProgress;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure() {
                item.isDownloading = false;
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Compares clipPair.tailId with each entry's zipUrl and selects the first match. It notifies
     * the listener with this page's transType and scrolls to the row. It is skipped when the tail
     * type is none; any exception is logged.
     */
    private void selectTailItem() {
        try {

            if (clipPair != null && clipPair.tail != MediaAsset.ClipTranslationType.none) {
                for (int i = 0; i < adapter.getData().size(); i++) {
                    TranslationBean.TranslationItem item = adapter.getData().get(i);
                    if (clipPair.tailId.equals(item.zipUrl)) {
                        selectedPosition = i;
                        adapter.notifyDataSetChanged();

                        if (transListener != null) {
                            transListener.onTransRestored(transType);
                        }

                        // The scroll is posted 200 ms later on the list's handler, using
                        // selectedPosition as it is at that moment.
                        rvSames.postDelayed(() -> scrollToSelected(), 200);

                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.printException(TAG, e);
        }
    }

    private void scrollToSelected() {
        layoutManager.smoothScrollToPosition(rvSames, new RecyclerView.State(), selectedPosition);
    }

    /**
     * Switching to this page's own type keeps the selection. Any other type clears the highlight
     * without notifying the listener.
     */
    public void onTransTypeChanged(TransitionLoader.TransitionType transType) {

        if (transType == this.transType) {
            return;
        }

        selectedPosition =  -1;

        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void initData() {
        super.initData();

        setupRecyclerView();
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);

        setStatusBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());
    }

    @Override
    public View createContentView() {
        // Inflated with no parent, so the layout's root layout params come from whoever attaches
        // it.
        return getLayoutInflater().inflate(R.layout.fragment_trans, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // Binding happens only when the base returned a view; otherwise unbinder stays null.
            unbinder = ButterKnife.bind(this, view);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Relies on onCreateView having bound the view; a second unbind would throw inside the
        // binding class.
        unbinder.unbind();
    }

    @Override
    public void initListeners() {
        super.initListeners();

        loadTranslations();
    }
}
