/*
 * Shows a panel with two seek bars, one for AI audio tracks and one for all other attached music,
 * and reports both volumes when either bar is released. The constructor sorts the composition's
 * attached music by source type and disables any bar whose group has no tracks. Touching either
 * bar first calls the player's stopPlaybackIfActive. Only the end of a drag updates the stored
 * volume and calls the listener, which always receives the music volume and AI volume together.
 * The ok button removes the panel from the parent view passed to the constructor.
 */
package com.aldatro.video.ui.TextVideo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.template.CoverTemplatePlayer;
import app.template.TemplateJsonComposition;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.util.ArrayList;
import java.util.List;

public class TextVideoVolumeView extends LinearLayout {

    public interface VolumeChangeListener {
        void onVolumeChanged(int musicVolume, int aiVolume);
    }

    private ViewGroup parentView;
    private ImageView okButton;
    private IndicatorSeekBar aiVolumeSeekBar;
    /**
     * Filled once in the constructor and used only to decide whether each bar is enabled.
     */
    private List<MediaAssetsComposition.AttachedMusic> musicTracks = new ArrayList<>();
    private List<MediaAssetsComposition.AttachedMusic> aiTracks = new ArrayList<>();
    private IndicatorSeekBar musicVolumeSeekBar;
    private TemplateJsonComposition composition;
    /**
     * The last values reported. Every listener call sends both, so the untouched bar's value is
     * resent unchanged.
     */
    private int musicVolume;
    private int aiVolume;
    private VolumeChangeListener volumeFinishCallback;
    private CoverTemplatePlayer volumeController;

    public TextVideoVolumeView(JFTBaseActivity context, ViewGroup parentView, TemplateJsonComposition composition, CoverTemplatePlayer volumeController, int musicVolume, int aiVolume) {
        super(context);
        this.parentView = parentView;
        this.composition = composition;
        this.volumeController = volumeController;
        this.musicVolume = musicVolume;
        this.aiVolume = aiVolume;
        // Any sourceType other than AI, including null, counts as music.
        for (MediaAssetsComposition.AttachedMusic elem: composition.getAttachedMusic()) {
            if (elem.sourceType == MediaAssetsComposition.SourceType.AI) {
                this.aiTracks.add(elem);
            } else {
                this.musicTracks.add(elem);
            }
        }
        this.setUpViews(context);
    }

    private void setUpViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.text_video_volume_layout, this);
        this.okButton = findViewById(R.id.iv_ok);
        this.aiVolumeSeekBar = findViewById(R.id.bubbleSeekBar);
        this.musicVolumeSeekBar = findViewById(R.id.bubbleSeekBar02);

        // Progress is set before the listener is attached, so the starting values are not reported
        // back.
        this.aiVolumeSeekBar.setProgress(this.aiVolume);
        this.aiVolumeSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                TextVideoVolumeView.this.volumeController.stopPlaybackIfActive();
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                // Only the AI value is read from this bar; musicVolume keeps its last value.
                TextVideoVolumeView.this.aiVolume = seekBar.getProgress();
                if (TextVideoVolumeView.this.volumeFinishCallback != null) {
                    TextVideoVolumeView.this.volumeFinishCallback.onVolumeChanged(TextVideoVolumeView.this.musicVolume, TextVideoVolumeView.this.aiVolume);
                }
            }

            @Override
            public void onSeeking(SeekParams seekParams) {

            }
        });
        // The indicator shows the progress value followed by a percent sign.
        this.aiVolumeSeekBar.setIndicatorTextFormat("${PROGRESS}%");

        this.musicVolumeSeekBar.setProgress(this.musicVolume);
        this.musicVolumeSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                TextVideoVolumeView.this.volumeController.stopPlaybackIfActive();
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                TextVideoVolumeView.this.musicVolume = seekBar.getProgress();
                if (TextVideoVolumeView.this.volumeFinishCallback != null) {
                    TextVideoVolumeView.this.volumeFinishCallback.onVolumeChanged(TextVideoVolumeView.this.musicVolume, TextVideoVolumeView.this.aiVolume);
                }

            }

            @Override
            public void onSeeking(SeekParams seekParams) {

            }
        });
        this.musicVolumeSeekBar.setIndicatorTextFormat("${PROGRESS}%");

        // disable volume if no tracks existing
        this.aiVolumeSeekBar.setEnabled(!this.aiTracks.isEmpty());
        this.musicVolumeSeekBar.setEnabled(!this.musicTracks.isEmpty());

        this.okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                TextVideoVolumeView.this.removeFromParent();
            }
        });
    }

    /**
     * Removes this panel from the parent given to the constructor. The listener is not called
     * here, so volumes already reported stay as they were.
     */
    public void removeFromParent() {
        this.parentView.removeView(this);
    }

    /**
     * Registers the callback run at the end of each drag. With none set, drags still update the
     * stored volumes.
     */
    public void setiVolumeFinishCallback(VolumeChangeListener e) {
        this.volumeFinishCallback = e;
    }
}
