/*
 * Shows a preview page for one effect item. onStart writes the item's title into tvTitle and loads
 * its snapshot into surfaceView with rounded corners. tvDesc receives the item type but is kept
 * hidden. initData creates a media helper and a progress dialog. ButterKnife binding spans
 * onCreateView to onDestroyView, so the view work in onStart depends on that binding being in
 * place.
 */
package com.aldatro.video.ui.imgeffects;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.ImageEffectsListBean;
import com.aldatro.video.widget.RoundedCornersTransformation;

import com.bumptech.glide.request.RequestOptions;

import log.Logger;

import media.MediaFileUtils;

import dialog.ProgressDialog;

import util.KeyboardUtils;
import util.StatusBarUtils;

public class ImageEffectsPreviewFragment extends JFTBaseFragment {
    /**
     * Log tag for the error handler in onStart.
     */
    private static final String TAG3 = ImageEffectsPreviewFragment.class.getSimpleName();

    private ImageEffectsListBean.Item item;
    private MediaFileUtils helper;
    @BindView(R.id.surfaceView)
    ImageView surfaceView;
    private int position = 0;
    private boolean loaded = false;
    private boolean visible = true;
    private boolean playing = false;
    private ProgressDialog player;
    private Unbinder unbinder;

    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_desc)
    TextView tvDesc;


    @Override
    public void initData() {
        super.initData();
        helper = new MediaFileUtils();
        player = KeyboardUtils.createProgressDialog(getActivity());
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setStatusBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.image_preview_page, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Binds to the view returned by the base class, which also installs the surfaceView click
        // listener through the generated binding.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding after the base teardown clears the view fields and the click listener, and
        // must happen only once per bind.
        unbinder.unbind();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Nothing is shown when item is null.
            if (item != null) {
                tvDesc.setText(item.type);
                tvDesc.setVisibility(View.GONE);
                tvTitle.setText(item.title);
                Glide.with(getActivity()).load(item.snapshot).apply(new RequestOptions().transform(new RoundedCornersTransformation(5))).into(surfaceView);
            }
        }catch (Exception e){
            Logger.error(TAG3, e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    @OnClick
    public void onViewClick(View view) {
        super.onViewClick(view);
        switch (view.getId()) {
            case R.id.surfaceView:
                break;
        }
    }

    /**
     * Reports whether a preview finished successfully with a message, and the progress messages
     * shown on the way (e.g. that the result is being downloaded).
     */
    public interface PreviewCallback {
        void onResult(boolean succeeded, String message);
        void onStatus(String message);
    }
}
