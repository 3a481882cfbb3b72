/*
 * Edit panel with a seek bar for the font size of the selected text, or of every text of the
 * attached music when no text is selected. The bar's progress is the size percent times 200, so a
 * stored 0.5 shows as 100 and progress 60 stores 0.3. bindAsset first calls the base showEditView
 * and then finds the bar in contentView. It syncs the bar from the selected text before wiring the
 * listener.
 */
package app.edit;

import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.EmphasizeTextEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

import app.ui.tools.SeekBarListenerAdapter;

import java.util.List;

import timeline.EditorListener;
import timeline.TimelinePresenter;

import editor.EditorContext;

public class FontSizeHandler extends TimelineEditHandler<EditorListener> {
    private IndicatorSeekBar fontSizeSeekBar;
    /**
     * In emphasize mode, size changes only post an EmphasizeTextEvent; the timeline is not
     * updated.
     */
    private boolean isEmphasize = false;
    public FontSizeHandler(EditorContext editorContext, RelativeLayout previewFrame, TimelinePresenter<EditorListener> timelinePresenter) {
        super(editorContext, previewFrame, timelinePresenter);
        overlayEnabled = false;
    }

    /**
     * Requires a selected text; bindAsset calls it only when one exists.
     */
    private void syncSeekBarFromEntity() {
        fontSizeSeekBar.setProgress(getSelectedText().getFontSizeInPercent() * 200.0F);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.v_editor_style_typeface_size_layout;
    }

    public void bindAsset(SelectedAsset asset, boolean isEmphasizeMode) {
        super.showEditView(asset);

        this.isEmphasize = isEmphasizeMode;
        // Copied into a final local so the listener keeps the mode from this bind.
        final boolean emphasize = isEmphasize;

        this.fontSizeSeekBar = (IndicatorSeekBar) contentView.findViewById(R.id.bubbleSeekBar);
        // The text is captured once per bind, so a later change of selection needs another
        // bindAsset call.
        final VideoTextEntity textEntity = getSelectedText();
        if (textEntity != null) {
            syncSeekBarFromEntity();
        }
        this.fontSizeSeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if (textEntity != null) {
                    textEntity.setFontSizeInPercent(seekParams.progress / 200.0F);
                    // Normal mode updates the timeline, stores a new SelectedAsset in the editor
                    // context and posts it.
                    if (!emphasize) {
                        getTimelineController().updateTextEntity(textEntity, true);
                        SelectedAsset selectedAsset = new SelectedAsset(textEntity);
                        editorContext.setSelectedAsset(selectedAsset);
                        getEventBus().post(selectedAsset);
                    } else {
                        getEventBus().post(new EmphasizeTextEvent(textEntity));
                    }
                } else {
                    // With no selected text, the same size goes to every text entity of the
                    // attached music; nothing happens if there is no music or it has no texts.
                    MediaAssetsComposition.AttachedMusic attachedMusic = getAttachedMusic();
                    if (attachedMusic != null) {
                        List<VideoTextEntity> textEntities = attachedMusic.musicText.videoTextEntities;
                        if (textEntities.isEmpty()) return;
                        for (VideoTextEntity entity : textEntities) {
                            entity.setFontSizeInPercent(seekParams.progress / 200.0F);
                        }
                        getTimelineController().updateAttachedMusic(attachedMusic);
                        getEventBus().post(getSelected());
                    }
                }
            }
        });
    }
}
