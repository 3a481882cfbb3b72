/*
 * Lets the user adjust the letter spacing and line spacing of caption text with two seek bars.
 * showEditView picks the entity whose values seed the bars: the selected text, or the first text
 * entity of the attached music when there is one. If neither exists, it returns without wiring the
 * bars. While a bar moves, the new value goes to every text entity of the music, which is then
 * updated. Without music, it goes to the one entity, which is pushed to the timeline and re-posted
 * as the selected asset, and the timeline is refreshed.
 */
package app.edit;

import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

import java.util.List;

import app.ui.tools.SeekBarListenerAdapter;
import editor.EditorContext;
import timeline.EditorListener;
import timeline.TimelinePresenter;

public class WordSpaceHandler extends TimelineEditHandler<EditorListener> {
    private IndicatorSeekBar wordSpaceSeekBar, lineSpaceSeekBar;
    private VideoTextEntity currentEntity;
    /**
     * Seek-bar progress for line spacing; showEditView recomputes it from the entity before it is
     * used.
     */
    private float lineSpace = 0.3f;

    public WordSpaceHandler(EditorContext context, RelativeLayout contentView, TimelinePresenter<EditorListener> timelineController) {
        super(context, contentView, timelineController);
        this.roundCorners = false;
    }

    private boolean hasMusic() {
        return getAttachedMusic() != null;
    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        this.currentEntity = getSelectedText();
        MediaAssetsComposition.AttachedMusic attachedMusic = getAttachedMusic();
        if (attachedMusic != null) {
            List<VideoTextEntity> videoTextEntities = attachedMusic.musicText.videoTextEntities;
            if (!videoTextEntities.isEmpty()) {
                // With attached music, its first text entity seeds both bars even when another
                // text is selected.
                currentEntity = videoTextEntities.get(0);
            }
        }
        if (this.currentEntity == null) {
            return;
        }
        this.wordSpaceSeekBar = this.contentView.findViewById(R.id.wordSpaceBubbleSeekBar);
        this.lineSpaceSeekBar = this.contentView.findViewById(R.id.wordLineBubbleSeekBar);
        // Progress is the stored value times 20, and line spacing is also shifted by 25. A line
        // space of 1.5 shows as 1.5 * 20 - 25 = 5, and a text space of 0.2 shows as 4.
        this.lineSpace = this.currentEntity.getLineSpace() * 20 - 25;
        this.wordSpaceSeekBar.setProgress(this.currentEntity.getTextSpace() * 20);
        this.lineSpaceSeekBar.setProgress(this.lineSpace);
        this.wordSpaceSeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Whether music is attached is checked on every move rather than fixed when the
                // view is shown; all of the music's entities get the same spacing.
                if (hasMusic()) {
                    MediaAssetsComposition.AttachedMusic attachedMusic = getAttachedMusic();
                    if (attachedMusic != null) {
                        List<VideoTextEntity> videoTextEntities = attachedMusic.musicText.videoTextEntities;
                        if (videoTextEntities.isEmpty()) {
                            return;
                        }
                        for (VideoTextEntity videoTextEntity : videoTextEntities) {
                            // Reverses the scaling: progress 4 gives 4 / 20 = 0.2.
                            videoTextEntity.setTextSpace(seekParams.progressFloat / 20f);
                        }
                        getTimelineController().updateAttachedMusic(attachedMusic);
                    }
                } else {
                    // currentEntity is non-null here because the listeners are only set after the
                    // null check above.
                    currentEntity.setTextSpace(seekParams.progressFloat / 20f);
                    getTimelineController().updateTextEntity(currentEntity, true);
                    WordSpaceHandler.this.getEventBus().post(new SelectedAsset(currentEntity));
                    getTimelineController().refreshTimeline();
                }
            }
        });
        this.lineSpaceSeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if (hasMusic()) {
                    MediaAssetsComposition.AttachedMusic attachedMusic = getAttachedMusic();
                    if (attachedMusic != null) {
                        List<VideoTextEntity> videoTextEntities = attachedMusic.musicText.videoTextEntities;
                        if (videoTextEntities.isEmpty()) {
                            return;
                        }
                        for (VideoTextEntity videoTextEntity : videoTextEntities) {
                            // Undoes the shift and the scale: progress 5 gives (5 + 25) / 20 =
                            // 1.5.
                            videoTextEntity.setLineSpace((seekParams.progressFloat + 25) / 20f);
                        }
                        getTimelineController().updateAttachedMusic(attachedMusic);
                    }
                } else {
                    currentEntity.setLineSpace((seekParams.progressFloat + 25) / 20f);
                    getTimelineController().updateTextEntity(currentEntity, true);
                    WordSpaceHandler.this.getEventBus().post(new SelectedAsset(currentEntity));
                    getTimelineController().refreshTimeline();
                }
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.v_editor_style_word_space_layout;
    }
}
