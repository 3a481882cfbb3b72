/*
 * Applies a voice-change effect from HmsAudioEditor to the music attached to the selected asset.
 * showEditView fills a horizontal list with the editor's voice options. Tapping an option records
 * selectedIndex, runs applyVoiceEffect and rebinds the list so only that row shows its check mark.
 * The effect pauses playback and processes the music's original source file. On success it points
 * the music at the new file, updates the timeline and posts a preview event covering the music's
 * range.
 */
package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hms.HmsAudioEditor;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.PauseEvent;
import com.aldatro.video.model.PreviewTimelineEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;

import editor.EditorContext;

import timeline.TimelinePresenter;

public class MusicEffectHandler<T> extends TimelineEditHandler<T> {

    private RecyclerView audioList;
    /**
     * -1 means no row is checked. bindItem compares this value with each holder's position.
     */
    private int selectedIndex = -1;

    public MusicEffectHandler(EditorContext editorContext, RelativeLayout parentLayout, TimelinePresenter<T> uiEditorPresenter) {
        super(editorContext, parentLayout, uiEditorPresenter);

    }

    /**
     * Returns without doing anything when there is no selected asset or it has no attached music.
     */
    private void applyVoiceEffect(HmsAudioEditor.VoiceOption option) {
        if (getSelected() == null)
            return;
        MediaAssetsComposition.AttachedMusic attachedMusic = getSelected().selectedAttachedMusic;
        if (attachedMusic == null)
            return;
        getEventBus().post(new PauseEvent());
        // originFilePath keeps the audio from before any effect, so a second effect starts from
        // the unmodified source instead of stacking on the first. If it is empty, the
        // composition's URL for the music is used.
        String srcPath = attachedMusic.music.originFilePath;
        if (TextUtils.isEmpty(srcPath)) {
            srcPath = getComposition().getUrl(attachedMusic);
        }
        HmsAudioEditor.getInstance().applyVoiceChange(getActivity(), srcPath, option, new HmsAudioEditor.ResultCallback() {
            @Override
            public void onFinished() {
                // The result callback's onFinished is handled as the failure case.
                getActivity().showToast("变声失败");
            }

            @Override
            public void onSuccess(String path) {
                reportEdit("变声");
                // Records the pre-effect URL once, before setUrl replaces it with the processed
                // file.
                if (TextUtils.isEmpty(attachedMusic.music.originFilePath)) {
                    attachedMusic.music.originFilePath = getComposition().getUrl(attachedMusic);
                }
                attachedMusic.music.setUrl(path, getComposition().editorDirectory);
                getTimelineController().updateAttachedMusic(attachedMusic);
                // The preview starts at the music's start time scaled by microsecondUnit and lasts
                // for the duration of its trim range.
                getEventBus().post(new PreviewTimelineEvent((long) (attachedMusic.getStartTime() * microsecondUnit), attachedMusic.musicTrimRange.getDurationL()));
            }
        });
    }

    private void setupAudioList() {
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        audioList.setLayoutManager(manager);
        audioList.setAdapter(new RecyclerAdapter<HmsAudioEditor.VoiceOption>(getActivity(), HmsAudioEditor.getInstance().getVoiceOptions(),
                new int[]{R.layout.layout_textread_item}) {

            private void selectOption(ViewHolder vh, HmsAudioEditor.VoiceOption voiceOption, View v) {
                // The index is stored before the rebind so the check mark moves to the tapped row.
                // Tapping the same option again applies the effect again.
                selectedIndex = vh.getPosition();
                applyVoiceEffect(voiceOption);
                notifyDataSetChanged();
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void bindItem(ViewHolder vh, HmsAudioEditor.VoiceOption item) {
                View checkView = vh.getView(R.id.iv_img_bg);
                if (selectedIndex == vh.getPosition())
                    checkView.setVisibility(View.VISIBLE);
                else
                    checkView.setVisibility(View.INVISIBLE);
                vh.setText(R.id.tv_title, "" + item.name);
                vh.getItemView().setOnClickListener(vv -> selectOption(vh, item, vv));
            }
        });
    }

    @Override
    public void showEditView(SelectedAsset item) {
        super.showEditView(item);
        if (contentView == null)
            return;
        this.audioList = contentView.findViewById(R.id.rv_audios);
        setupAudioList();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_music_effect_layout;
    }
}
