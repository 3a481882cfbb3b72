/*
 * Shows the album music's name with change and reset actions. Change stops playback and opens the
 * audio selection screen by route with request code 10081. Reset restores the MusicConfig, updates
 * the label and asks for a reload. Tapping the name opens a MusicAlbumTrimHandler in the
 * activity's rl_container, and that handler's player-release event also triggers the reload
 * callback.
 */
package com.aldatro.video.ui.musicalbum;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.editor.TemplateAlignController;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;

import editor.EditorContext;
import timeline.EditorListener;
import timeline.TimelinePresenter;

/**
 * 音乐编辑视图组件
 * 负责音乐选择、编辑和重置功能
 */
public class MusicAlbumMusicView extends LinearLayout {
    protected final String tag = getClass().getSimpleName();
    private TextView currentMusicText;
    private TextView changeButton;
    private TextView resetButton;
    /**
     * Config shared with the trim handler and changed in place by reset. The label shows its name
     * only after refresh.
     */
    private MusicAlbumActivity.MusicConfig music;
    private ReloadCallback reloadCallback;
    private TemplateMediaAssetsComposition composition;
    private TemplateAlignController editCallback;
    /**
     * Replaced by a new handler on every tap of the name, unlike the asset view's reused handlers.
     */
    private MusicAlbumTrimHandler<MusicAlbumTrimHandler.PlayerListener> editor;

    /**
     * Views must be inflated before updateMusicName and bindListeners, since both use the
     * TextViews found there.
     */
    MusicAlbumMusicView(JFTBaseActivity context, MusicAlbumActivity.MusicConfig music, TemplateMediaAssetsComposition composition, TemplateAlignController editCallback) {
        super(context);
        this.music = music;
        this.composition = composition;
        this.editCallback = editCallback;
        inflateViews(context);
        updateMusicName();
        bindListeners();
    }

    private void updateMusicName() {
        currentMusicText.setText(music.name);
    }

    private void inflateViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.music_album_music_layout, this, true);
        currentMusicText = findViewById(R.id.tv_current_music);
        changeButton = findViewById(R.id.tv_change);
        resetButton = findViewById(R.id.tv_reset);
    }

    public void refresh() {
        updateMusicName();
    }

    public void setEditCallback(TemplateAlignController editCallback) {
        this.editCallback = editCallback;
    }

    /**
     * Same pass-through host as in the asset view: it supplies only the listener as its model,
     * with no container or layout.
     */
    public <T extends EditorListener> TimelinePresenter<T> createEditorHost(T listener, ViewGroup... groups) {
        return new TimelinePresenter<T>() {

            @Override
            public T getModel() {
                return listener;
            }

            @Override
            public void refresh() {

            }

            @Override
            public void seekTo(long timeMs, boolean isSync) {

            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public TimelineEditorLayout getLayout() {
                return null;
            }
        };
    }

    private JFTBaseActivity getActivity() {
        return (JFTBaseActivity) this.getContext();
    }

    private void openAudioSelect(View view) {
        editCallback.stopPlaybackIfActive();
        // selectedType 0 and selectFrom 1 are passed as extras. The result comes back to the
        // activity under request code 10081.
        com.alibaba.android.arouter.launcher.ARouter.getInstance()
                .build("/ui/editor/AudioSelectActivity")
                .withInt("selectedType", 0)
                .withInt("selectFrom", 1)
                .withTransition(com.luck.picture.lib.R.anim.picture_anim_up_in, 0)
                .navigation(getActivity(), 10081);
    }

    /**
     * Stops playback, restores the config, refreshes the label, then requests a reload if a
     * callback is set.
     */
    private void onResetClick(View view) {
        editCallback.stopPlaybackIfActive();
        music.reset();
        refresh();
        if (this.reloadCallback != null) {
            reloadCallback.onReload();
        }
    }

    private void onMusicNameClick(View view) {
        editCallback.stopPlaybackIfActive();
        JFTBaseActivity activity = getActivity();
        EditorContext cfg = new EditorContext(activity);
        // An empty SelectedAsset is passed because the trim handler works on the music config it
        // receives, not on a media asset.
        SelectedAsset selectedAsset =  new SelectedAsset();
        cfg.setSelectedAsset(selectedAsset);
        cfg.setEditor(editCallback);
        showMusicEditor(cfg, activity, selectedAsset);
    }

    private void bindListeners() {
        changeButton.setOnClickListener(v -> openAudioSelect(v));
        resetButton.setOnClickListener(v -> onResetClick(v));
        currentMusicText.setOnClickListener(v -> onMusicNameClick(v));
    }

    private void showMusicEditor(EditorContext cfg, JFTBaseActivity activity, SelectedAsset selectedAsset) {
        // onPlayerRelease forwards to reloadCallback when one is set.
        TimelinePresenter<MusicAlbumTrimHandler.PlayerListener> host = createEditorHost(new MusicAlbumTrimHandler.PlayerListener() {
            @Override
            public void onPlayerRelease() {
                if (reloadCallback != null) {
                    reloadCallback.onReload();
                }
            }
        });
        this.editor = new MusicAlbumTrimHandler<>(cfg, activity.findViewById(R.id.rl_container), music, host);
        editor.showEditView(selectedAsset);
    }

    public void setOnReloadCallback(ReloadCallback reloadCallback) {
        this.reloadCallback = reloadCallback;
    }

    public interface ReloadCallback {
        void onReload();
    }
}
