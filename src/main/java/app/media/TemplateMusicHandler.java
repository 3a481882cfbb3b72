/*
 * Edits the attached music track of a template composition. insertAttachedMusic lays a new clip
 * over the existing clips in the composition's list. Clips it fully covers are removed, clips that
 * straddle its edges are trimmed, and a clip that contains it is split in two; the list is then
 * sorted. setAssetDuration stretches the asset found at the middle of the timeline to a given end
 * point.
 */
package app.media;

import android.util.Size;
import android.widget.RelativeLayout;

import app.editor.TemplateEditor;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.meicam.sdk.NvsLiveWindowExt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TemplateMusicHandler extends TemplateEditor {

    public TemplateMusicHandler(JFTBaseActivity activity, TemplateMediaAssetsComposition
            templateMediaAssetsComposition, NvsLiveWindowExt liveWindow, RelativeLayout
                                        playerParentView, Size playerMaxSize) {
        super(activity, templateMediaAssetsComposition, liveWindow, playerParentView, playerMaxSize);
    }

    public void setAssetDuration(long endPoint) {
        // The asset is looked up at half the timeline duration in seconds, truncated to a whole
        // number; if no asset is there, nothing changes.
        MediaAsset asset = getAssetAtPosition((long) (getTimelineDurationSeconds() / 2.0));
        if (asset == null) {
            return;
        }
        TimeRange range = asset.getRange();
        range.setDuration(endPoint);
        refreshAssetPosition(asset);
    }

    public void insertAttachedMusic(MediaAssetsComposition.AttachedMusic attachedMusic) {
        List<MediaAssetsComposition.AttachedMusic> attachedMusicList = composition.getAttachedMusic();
        Iterator<MediaAssetsComposition.AttachedMusic> iterator = attachedMusicList.iterator();

        double insertStartTime = attachedMusic.getStartTime();
        // Start times are timeline positions, and the trim range duration is the clip's length, so
        // start plus duration gives its end.
        double insertEndTime = insertStartTime + attachedMusic.getMusicTrimRange().duration;

        List<MediaAssetsComposition.AttachedMusic> newMusicList = new ArrayList<>();
        while (iterator.hasNext()) {
            MediaAssetsComposition.AttachedMusic existing = iterator.next();
            double musicStartTime = existing.getStartTime();
            double musicEndTime = existing.startTime + existing.getMusicTrimRange().duration;

            // Only strict overlaps are edited. A clip that merely touches the new one, or shares
            // an exact start or end with it, stays unchanged, unless it starts with the new one and
            // ends inside it: that one is removed.
            if (musicEndTime < insertStartTime || musicStartTime > insertEndTime) {
                continue;
            }
            // A covered clip starts at or after the new clip and ends before the new clip ends, so
            // it is dropped.
            if (insertStartTime <= musicStartTime && insertEndTime > musicEndTime) {
                iterator.remove();
            } else if (musicStartTime < insertStartTime && musicEndTime > insertEndTime) {
                TimeRange range = existing.musicTrimRange;
                MediaAssetsComposition.AttachedMusic musicRightPart = new MediaAssetsComposition.AttachedMusic();
                existing.copyProperty(musicRightPart);
                musicRightPart.startTime = insertEndTime;
                TimeRange rightPartTrimRange = musicRightPart.getMusicTrimRange();
                rightPartTrimRange.setStartTime(range.getStartTime() + insertEndTime - musicStartTime);
                rightPartTrimRange.setDuration(musicEndTime - insertEndTime);
                newMusicList.add(musicRightPart);
                range.setDuration(insertStartTime - musicStartTime);
            } else if (musicEndTime > insertStartTime && musicEndTime < insertEndTime) {
                TimeRange range = existing.musicTrimRange;
                range.setDuration(insertStartTime - musicStartTime);
            } else if (musicStartTime > insertStartTime && musicStartTime < insertEndTime && musicEndTime > insertEndTime) {
                TimeRange range = existing.musicTrimRange;
                existing.startTime = insertEndTime;
                range.setStartTime(range.getStartTime() + insertEndTime - musicStartTime);
                range.setDuration(musicEndTime - insertEndTime);
            }
        }

        // Right-hand parts are added only after the walk, so the list is changed during iteration
        // only through iterator.remove.
        if (!newMusicList.isEmpty()) {
            attachedMusicList.addAll(newMusicList);
        }
        attachedMusicList.add(attachedMusic);
        // Sorting runs after the new clip and any split parts were appended at the end of the
        // list.
        composition.sort();
    }
}
