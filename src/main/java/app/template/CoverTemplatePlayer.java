/*
 * Plays a cover template's timeline using TemplateEditor. When playback is resumed near the end of
 * the timeline it restarts from the beginning. It skips post-processing and applies only the text
 * entities that belong to the composition's cover text list.
 */
package app.template;

import android.util.Size;
import android.widget.RelativeLayout;

import app.editor.TemplateEditor;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.meicam.sdk.NvsLiveWindowExt;
import com.meicam.sdk.NvsTimeline;

/**
 * 封面模板编辑
 */
public class CoverTemplatePlayer extends TemplateEditor {

    public CoverTemplatePlayer(JFTBaseActivity activity, TemplateMediaAssetsComposition composition,
                               NvsLiveWindowExt liveWindowExt, RelativeLayout titleTextLayout,
                               Size titleTextCanvasOffsetBestSize) {
        super(activity, composition, liveWindowExt, titleTextLayout, titleTextCanvasOffsetBestSize);
    }

    @Override
    public void togglePlayback() {
        // 3: engine is playing back
        if (getEngineState() == 3) {
            stopPlayback();
        } else {
            NvsTimeline timeline = this.timeline;
            if (timeline == null) return;
            long currentPosition = streamingContext.getTimelineCurrentPosition(timeline);
            long duration = this.timeline.getDuration();
            // A position within 100 * 1000 of the duration counts as finished. For example, with
            // duration 5,000,000 and position 4,950,000 the difference is 50,000, so playback
            // restarts at 0 instead of resuming at the end.
            if (Math.abs(currentPosition - duration) <= 100 * 1000) {
                playTimeline(0, duration);
            } else {
                playTimeline(currentPosition, duration);
            }
        }
    }

    @Override
    protected void applyPostProcess() {

    }

    @Override
    public void applyTextEntity(VideoTextEntity entity) {
        if (!composition.coverVideoTextEntities.contains(entity)) return;
        super.applyTextEntity(entity);
    }
}
