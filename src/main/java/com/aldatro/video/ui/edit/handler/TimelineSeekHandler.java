/*
 * Drives template timeline playback and seeking, building a TemplateEditor from the composition,
 * live window and preview size and passing it to the player base. It owns child edit handlers,
 * here one AssetEditHandler added in the constructor, and passes seek positions and bus-listener
 * teardown on to each of them. seekToTime moves the player first, then converts the time to a
 * pixel offset along the timeline layout for the children.
 */
package com.aldatro.video.ui.edit.handler;

import android.util.Size;
import android.widget.RelativeLayout;

import app.editor.TemplateEditor;
import app.editor.preview.TimelinePlayerBase;

import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.meicam.sdk.NvsLiveWindowExt;

import editor.EditorContext;

public class TimelineSeekHandler<T extends TimelineSeekHandler.Host> extends TimelinePlayerBase<T, TemplateEditor> {
    private Size videoPreviewSize;

    private AssetEditHandler<AssetEditHandler.AssetClickListener> subHandler;

    private static void onAssetEvent(MediaAsset asset, int code) {
    }

    public TimelineSeekHandler(EditorContext context, NvsLiveWindowExt liveWindow, RelativeLayout layout, TimelineEditorLayout adapter,
                           TemplateMediaAssetsComposition composition, Size size, Size previewSize, T host) {
        super(context, new TemplateEditor(context.getContext(), composition, liveWindow, layout, previewSize), liveWindow, layout, adapter, size, previewSize, host);
        videoPreviewSize = previewSize;
        initSubHandlers();
    }

    public void initSubHandlers() {
        // The handler goes into childHandlers, so seeks and teardown reach it, and is also kept in
        // subHandler; the listener is wrapped by createEditCallback before the handler gets it.
        childHandlers.add(subHandler = new AssetEditHandler<AssetEditHandler.AssetClickListener>(editorContext, createEditCallback((AssetEditHandler.AssetClickListener) (asset, event) -> onAssetEvent(asset, event))));
    }

    /**
     * 等比跳转
     */
    public void seekToTime(long seekTimeUs) {
        // The player moves to the time first (the paused-scroll path of the extract screen relies on it).
        seekTimeline(seekTimeUs, 0, false);
        // The time becomes a fraction of the duration and then a pixel offset: 2,000,000 us of
        // 8,000,000 us gives 0.25, and on a 1200 px sequence seekTo is 300.
        float per = (float) seekTimeUs / (float) getTimeline().getDuration();
        int seekTo = Math.round(per * timelineLayout.getSequenceWidth());
        // Null entries in childHandlers are skipped here and in unregisterBusListeners.
        for (TimelineEditHandler<?> childHandler : childHandlers) {
            if (childHandler != null) {
                childHandler.onModeChanged(seekTo);
            }
        }
    }


    @Override
    public void unregisterBusListeners() {
        // The base class unregisters first, then each child handler.
        super.unregisterBusListeners();
        for (TimelineEditHandler<?> childHandler : childHandlers) {
            if (childHandler != null) {
                childHandler.unregisterBusListeners();
            }
        }
    }

    /**
     * 播放/停止
     */
    @Override
    public void togglePlayback() {
        // An engine state of 3 stops playback; any other state starts it.
        if (getEngineState() == 3) {
            stopPlayback();
        } else {
            // Without a timeline there is no position or duration to play from.
            if (getTimeline() == null)
                return;
            final long playPosition = streamingContext.getTimelineCurrentPosition(getTimeline());
            final long videoDuration = getTimeline().getDuration();
            // Playback at or past the end restarts from 0: position 8,000,000 of 8,000,000 plays 0
            // to 8,000,000, while 3,000,000 plays 3,000,000 to the end.
            playRange(playPosition >= videoDuration ? 0L : playPosition, videoDuration);
        }
    }

    /**
     * Adds no members; hosts only need to meet the playback listener contract.
     */
    public interface Host extends TimelinePlayerBase.PlaybackListener {
    }
}
