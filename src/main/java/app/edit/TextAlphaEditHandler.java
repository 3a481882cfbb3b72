/*
 * Drives a seek bar that sets text opacity in the timeline editor. When the view is shown, the
 * handler targets the selected text. If music with text entities is attached, it targets the first
 * of those instead, and the bar starts at that alpha times 100. On seeking with music attached,
 * every music text entity gets the new alpha, and the music is pushed back to the timeline
 * controller. Otherwise the selected text is applied, the editor is reset, and
 * ViewUtils.applyTextAlpha receives the alpha at the current playback position. The result then
 * decides between a full keyframe rebuild and a plain refresh.
 */
package app.edit;

import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.RebuildAllKeyframeView;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

import editor.EditorContext;
import app.editor2.ViewUtils;
import timeline.EditorListener;
import timeline.TimelinePresenter;
import app.ui.tools.SeekBarListenerAdapter;

import java.util.List;

public class TextAlphaEditHandler extends TimelineEditHandler<EditorListener> {
    private VideoTextEntity textEntity;
    /**
     * The default of fully opaque applies when no text entity is found, so the bar starts at 100.
     */
    private float textAlpha = 1.0f;
    private boolean hasMusicAttached() {
        return  getAttachedMusic() != null;
    }
    public TextAlphaEditHandler(EditorContext contentView, RelativeLayout timelineLayout, TimelinePresenter<EditorListener> act) {
        super(contentView, timelineLayout, act);
        roundCorners = false;
    }

    @Override
    public void showEditView(SelectedAsset handlerAsset) {
        super.showEditView(handlerAsset);
        textEntity = getSelectedText();
        MediaAssetsComposition.AttachedMusic music = getAttachedMusic();
        // Attached music text takes priority over the selected text when its list is not empty.
        if (music != null) {
            List<VideoTextEntity> videoTextEntities = music.musicText.videoTextEntities;
            if (!videoTextEntities.isEmpty()) {
                textEntity = videoTextEntities.get(0);
            }
        }
        if (null != textEntity) {
            this.textAlpha = this.textEntity.getTextAlpha();
            this.textAlpha = textEntity.getTextAlpha();
        }
        IndicatorSeekBar bubbleSeekBar = contentView.findViewById(R.id.bubbleSeekBar);
        // Alpha in the 0 to 1 range maps onto the bar's 0 to 100 scale, for example 0.35 gives
        // progress 35.
        bubbleSeekBar.setProgress(textAlpha * 100);
        bubbleSeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if (hasMusicAttached()) {
                    MediaAssetsComposition.AttachedMusic music = getAttachedMusic();
                    if (music != null) {
                        List<VideoTextEntity> videoTextEntities = music.musicText.videoTextEntities;
                        // With no music text entities, seeking changes nothing and sends no
                        // update.
                        if (videoTextEntities.isEmpty()) {
                            return;
                        }
                        for (VideoTextEntity entity : videoTextEntities) {
                            // Progress is scaled back to alpha, so 42.5 becomes 0.425. The stroke
                            // alpha then copies the value just set, which keeps text and stroke
                            // equal.
                            entity.setTextAlpha(seekParams.progressFloat / 100f);
                            entity.setStrokeAlpha(entity.getTextAlpha());
                        }
                        // The music is sent once, after all of its entities have been changed.
                        getTimelineController().updateAttachedMusic(music);
                    }
                } else {
                    if (null != textEntity) {
                        getTimelineController().applyTextEntity(textEntity);
                        resetEditor();
                        // A true result leads to updating this text's keyframes and posting a
                        // rebuild of all keyframe views. A false result only refreshes the
                        // existing keyframes.
                        if (ViewUtils.applyTextAlpha(getTimelineController().getTimelineFx(textEntity), getTimelineController().getCurrentPosition(), textEntity, editorContext.getComposition(), seekParams.progressFloat / 100f)) {
                            timelineLayout.updateKeyFrameForText(textEntity);
                            getEventBus().post(new RebuildAllKeyframeView());
                        } else {
                            timelineLayout.refreshKeyFrames();
                        }
                        // The timeline is refreshed in both outcomes.
                        getTimelineController().refreshTimeline();
                    }
                }
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.v_editor_style_alpha_layout;
    }
}
