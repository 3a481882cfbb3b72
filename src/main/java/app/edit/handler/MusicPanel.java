/*
 * Shows the background-music editor as a timeline panel. showEditView binds the layout's views,
 * reads the music attached at time 0 from the timeline controller, and mirrors its volume and trim
 * start into two bubble seek bars. Dragging a bar changes only the panel's volume and trimStart
 * fields and the labels. Releasing it calls saveMusic, which writes both values into the
 * AttachedMusic, pushes it to the controller and notifies the Host. addMusic and the delete button
 * also edit the composition's attached-music list, and the apply button closes the panel through
 * CloseListener.
 */
package app.edit.handler;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.BaseTimelineItemHandler;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.MediaAssetsComposition.AttachedMusic;
import com.widget.BubbleSeekBar;

import editor.EditorContext;
import media.MediaFileUtils.FileInfo;
import timeline.EditorListener;
import timeline.TimelinePresenter;
import util.TimeFormatUtils;

/**
 * 音乐编辑
 */
public class MusicPanel<T extends MusicPanel.Host> extends BaseTimelineItemHandler<T> {
    private ImageView ivDelete;
    private LinearLayout llVoice;
    private TextView tvMusicName;
    /**
     * tvStart and tvEnd act as weighted spacers on each side of tvCenter, so the value label sits
     * along the row in proportion to the volume.
     */
    private BubbleSeekBar volumeSeekBar;
    private TextView tvStart;
    private TextView tvCenter;
    private TextView tvEnd;

    /**
     * The trim row uses the same layout as the volume row: tvStartTime and tvEndTime are weighted
     * around tvCenterTime, with the music's duration as the total weight.
     */
    private BubbleSeekBar trimSeekBar;
    private TextView tvStartTime;
    private TextView tvCenterTime;
    private TextView tvEndTime;
    private TextView tvMusicTime;

    /**
     * This row holds the trim bar's range labels, 0 and the full track length, and is hidden with
     * the other music views when no music is attached.
     */
    private LinearLayout llMusicStartTime;
    private TextView tvStartTimeOther;
    private TextView tvEndTimeOther;

    /**
     * The music being edited. It is null when none is attached or after deletion, and saveMusic,
     * refreshMusicViews and CloseListener check it before use.
     */
    private AttachedMusic attachedMusic;
    /**
     * The last volume shown by the bar, capped at 300 in updateVolume. It is copied into the music
     * as an int on save or close.
     */
    private float volume = 5;
    /**
     * It is reset on each showEditView and set only by addMusic, then passed to Host.onMusicEdited
     * so the host knows whether a new track was chosen.
     */
    private boolean changed = false; //是否发生了变化

    /**
     * The trim start picked on the trim bar. It is seeded from musicTrimRange, weighed against
     * music.duration in updateTrimStart, and written back to musicTrimRange by saveMusic.
     */
    private float trimStart = 0;

    public MusicPanel(EditorContext editorContext, RelativeLayout parent, TimelinePresenter<T> p) {
        super(editorContext, parent, p);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_book_music;
    }

    @Override
    public void showEditView(final SelectedAsset selectedAsset) {
        // The base handler setup runs before any of the view lookups below read contentView.
        super.showEditView(selectedAsset);
        // Each time the panel is shown, the session starts as unchanged.
        changed = false;

        volumeSeekBar = contentView.findViewById(R.id.bubbleSeekBar);
        tvStart = contentView.findViewById(R.id.tv_start);
        tvCenter = contentView.findViewById(R.id.tv_center);
        tvEnd = contentView.findViewById(R.id.tv_end);

        tvMusicName = contentView.findViewById(R.id.tv_music_name);
        ivDelete = contentView.findViewById(R.id.iv_music_del);
        llVoice = contentView.findViewById(R.id.ll_music_voice);

        trimSeekBar = contentView.findViewById(R.id.bubbleSeekBarTime);
        tvStartTime = contentView.findViewById(R.id.tv_start_time);
        tvCenterTime = contentView.findViewById(R.id.tv_center_time);
        tvEndTime = contentView.findViewById(R.id.tv_end_time);
        llVoice = contentView.findViewById(R.id.ll_music_voice);

        llMusicStartTime = contentView.findViewById(R.id.ll_music_start_time);
        tvMusicTime = contentView.findViewById(R.id.tv_music_time);
        tvStartTimeOther = contentView.findViewById(R.id.tv_start_time_other);
        tvEndTimeOther = contentView.findViewById(R.id.tv_end_time_other);
        tvMusicTime = contentView.findViewById(R.id.tv_music_time);

        // Only the music at timeline time 0 is edited here. The delete button repeats the same
        // lookup.
        attachedMusic = getTimelineController().getAttachedMusicAtTime(0);
        // Without music (none yet, or deleted) there is nothing to seed; addMusic sets the range.
        if (null != attachedMusic) {
            trimStart = (float) attachedMusic.musicTrimRange.getStartTime();
            //设置默认值
            trimSeekBar.setMax(attachedMusic.music.duration);
            trimSeekBar.setMin(0);
            tvStartTimeOther.setText("" + TimeFormatUtils.formatMinutesSeconds(0L));
            // The end label shows the full track length: music.duration times microsecondUnit
            // divided by 1000, then formatted. The total-length label in refreshMusicViews uses
            // the same formula.
            tvEndTimeOther.setText("" + TimeFormatUtils.formatMinutesSeconds(attachedMusic.music.duration * microsecondUnit / 1000));
        }

        contentView.findViewById(R.id.iv_sure_apply).setOnClickListener(this::onApplyClicked);
        contentView.findViewById(R.id.btn_music_change).setOnClickListener(this::onChangeMusicClicked);

        ivDelete.setOnClickListener(this::onDeleteMusicClicked);
        refreshMusicViews();


        // These listeners are attached after refreshMusicViews, so the progress that
        // refreshMusicViews seeds on first display never reaches them.
        volumeSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressReleased(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                // Releasing the bar saves volume and trim start together and notifies the host.
                saveMusic();
            }

            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                try {
                    if (null != editTarget) {
                        // This host hook fires on every progress step, before the panel updates
                        // its own volume state.
                        editTarget.onSeekPreview();
                    }
                    // Only the panel's volume field and labels change here. Nothing reaches the
                    // AttachedMusic until the bar is released.
                    updateVolume(progressFloat);
                } catch (Exception e) {
                    log.Logger.error(logTag, e);
                }

            }

            @Override
            public void onProgressFinished(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressFinished(bubbleSeekBar, progress, progressFloat, fromUser);
                reportEdit("音量");
            }
        });

        trimSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressReleased(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                saveMusic();
            }

            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                try {
                    if (null != editTarget) {
                        editTarget.onSeekPreview();
                    }
                    // This updates only trimStart and the time labels. saveMusic writes the value
                    // into musicTrimRange on release.
                    updateTrimStart(progressFloat);
                } catch (Exception e) {
                    log.Logger.error(logTag, e);
                }

            }

            @Override
            public void onProgressFinished(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressFinished(bubbleSeekBar, progress, progressFloat, fromUser);
                reportEdit("起始时间");
            }
        });

    }

    private void onApplyClicked(View view) {
        // The click goes to the activity first, even when no host is set.
        getActivity().onViewClick(view);
        if (null == editTarget) {
            return;
        }
        // The panel closes through the base handler with preview off. The final write-back and
        // removal of the view happen in CloseListener.close.
        closeWithPreviewOff(new CloseListener(this));

    }

    /**
     * Close callback: onConfirm only clears the callback. close writes the volume back into the
     * music, updates the controller, reports the changed flag to the host and detaches
     * contentView.
     */
    static class CloseListener implements TimelineEditHandler.EditCallback {
        final MusicPanel<?> panel;

        CloseListener(MusicPanel<?> panel) {
            this.panel = panel;
        }

        @Override
        public void onConfirm() {
            panel.setEmptyCloseCallback();
        }

        @Override
        public void close() {
            if (null != panel.attachedMusic) {
                // Only the volume is written back here; the trim start reaches the music only
                // through saveMusic.
                panel.attachedMusic.volume = (int) panel.volume;
                panel.getTimelineController().updateAttachedMusic(panel.attachedMusic);
            }
            if (null != panel.editTarget) {
                panel.editTarget.onMusicEdited(panel.changed);
            }
            panel.parentLayout.removeView(panel.contentView);
            panel.setEmptyCloseCallback();
        }
    }


    //选择音乐
    private void onChangeMusicClicked(View view) {
        getActivity().onViewClick(view);
        if (null == editTarget) {
            return;
        }
        // Opens the audio-selection screen by route path with request code 10081, so the
        // activity's result handling receives the pick. This panel registers no result listener of
        // its own.
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/ui/editor/AudioSelectActivity")
                .withInt("selectedType", 0)
                .withInt("selectFrom", 1)
                .withTransition(com.luck.picture.lib.R.anim.picture_anim_up_in, 0)
                .navigation(getActivity(), 10081);

    }

    //删除
    private void onDeleteMusicClicked(View view) {
        getActivity().onViewClick(view);
        if (null == editTarget) {
            return;
        }
        // The delete is reported before the lookup, so it is reported even when no music is found.
        reportEdit("删除音乐");
        // The music is looked up again instead of reusing attachedMusic, then removed from both
        // the composition list and the timeline controller.
        AttachedMusic music = getTimelineController().getAttachedMusicAtTime(0);
        if (null == music) {
            return;
        }
        getComposition().getAttachedMusic().remove(music);
        getTimelineController().removeAttachedMusic(music);
        // Clearing the field makes refreshMusicViews hide the music rows and makes saveMusic and
        // close skip the write-back.
        attachedMusic = null;
        refreshMusicViews();
    }

    private void refreshMusicViews() {
        // The delete icon, volume row, name, trim row and total-length label are shown or hidden
        // as one group, depending on whether music is attached.
        if (null != attachedMusic) {
            ivDelete.setVisibility(View.VISIBLE);
            llVoice.setVisibility(View.VISIBLE);
            tvMusicName.setVisibility(View.VISIBLE);
            llMusicStartTime.setVisibility(View.VISIBLE);
            tvMusicTime.setVisibility(View.VISIBLE);
            volumeSeekBar.setProgress(attachedMusic.volume);
            // updateVolume is called directly so that the panel's volume field and labels match
            // the stored value.
            updateVolume(attachedMusic.volume);
            tvMusicName.setText(attachedMusic.music.name);
            tvMusicTime.setText("总时长：" + TimeFormatUtils.formatMinutesSeconds(attachedMusic.music.duration * microsecondUnit / 1000));
            // The trim labels are weighted against music.duration, so that duration must already
            // be set on the music.
            updateTrimStart((float) attachedMusic.musicTrimRange.getStartTime());
        } else {
            ivDelete.setVisibility(View.GONE);
            llVoice.setVisibility(View.GONE);
            tvMusicName.setVisibility(View.GONE);
            llMusicStartTime.setVisibility(View.GONE);
            tvMusicTime.setVisibility(View.GONE);
        }
    }

    /**
     * Applies a newly picked file. It reuses the existing AttachedMusic or creates one, resets the
     * start and trim start to 0, and stores the file's path, name and duration. The duration is
     * kept in two scales: musicTrimRange gets fileInfo.duration * 1000, while music.duration gets
     * fileInfo.duration / 1000, so 30000 becomes 30000000 and 30.
     */
    public void addMusic(FileInfo fileInfo, long timeUs) {
        try {
            // The flag is set first, so the session counts as changed even if a later step throws.
            changed = true;
            tvMusicName.setText("" + fileInfo.name);
            reportEdit("添加音乐");
            AttachedMusic music;
            if (null != attachedMusic) {
                music = attachedMusic;
            } else {
                music = new AttachedMusic();
            }
            music.startTime = 0d;
            music.musicTrimRange.setStartTime(0);
            music.musicTrimRange.setDuration(fileInfo.duration * 1000);
            music.music.setUrl(fileInfo.path, getComposition().editorDirectory);
            music.music.name = fileInfo.name;
            music.music.duration = (int) (fileInfo.duration / (long) 1000);
            volumeSeekBar.setProgress(music.getVolume());
            updateVolume(music.getVolume());
            // If the composition already holds music, the controller is told to update it.
            // Otherwise the music is added to both the composition list and the controller.
            if (getComposition().getAttachedMusic().size() > 0) {
                getTimelineController().updateAttachedMusic(music);
            } else {
                getComposition().getAttachedMusic().add(music);
                getTimelineController().addAttachedMusic(music);
            }
            attachedMusic = music;
            trimSeekBar.setMax(music.music.duration);
            trimSeekBar.setMin(0);
            // The trim bar restarts at 0, with the new track's length as its max.
            trimSeekBar.setProgress(0);
            tvStartTimeOther.setText("0");
            // The trim range's duration divided by 1000 comes back to fileInfo.duration before
            // formatting.
            tvEndTimeOther.setText("" + TimeFormatUtils.formatMinutesSeconds(music.musicTrimRange.getDurationL() / 1000));
            refreshMusicViews();
        } catch (Exception e) {
            // Any failure is logged and swallowed, and fields set before it keep their new values.
            log.Logger.error(logTag, e);
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateTrimStart(float dd) {
        try {
            //更新控件
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvStartTime.getLayoutParams();
            layoutParams.weight = dd;
            tvStartTime.setLayoutParams(layoutParams);
            LinearLayout.LayoutParams endParams = (LinearLayout.LayoutParams) tvEndTime.getLayoutParams();
            endParams.weight = attachedMusic.music.duration - dd;

            tvEndTime.setLayoutParams(endParams);
            tvCenterTime.setText("" + TimeFormatUtils.formatMinutesSeconds((long) (dd * microsecondUnit / 1000)));

            // trimStart is stored last. If attachedMusic is null, the weight line above throws,
            // the exception is logged, and trimStart keeps its old value.
            trimStart = dd;
        } catch (Exception e) {
            log.Logger.error(logTag, e);
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateVolume(float aa) {
        if (aa > 300) {
            aa = 300;
        }

        try {
            //更新控件
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvStart.getLayoutParams();
            layoutParams.weight = aa;
            tvStart.setLayoutParams(layoutParams);
            LinearLayout.LayoutParams endParams = (LinearLayout.LayoutParams) tvEnd.getLayoutParams();
            endParams.weight = 300 - aa;

            tvEnd.setLayoutParams(endParams);
            tvCenter.setText((int) aa + "%");
            // volume changes only if the layout updates above succeed.
            volume = aa;
        } catch (Exception e) {
            log.Logger.error(logTag, e);
        }
    }

    /**
     * Writes the latest volume (truncated to int) and trim start into the music and pushes it to
     * the controller. The host is notified with the changed flag even when no music is attached.
     */
    private void saveMusic() {
        if (null != attachedMusic) {
            attachedMusic.volume = (int) volume;
            attachedMusic.musicTrimRange.setStartTime(trimStart);
            //保存数据
            getTimelineController().updateAttachedMusic(attachedMusic);

        }
        if (null != editTarget) {
            editTarget.onMusicEdited(changed);
        }
    }

    /**
     * onMusicEdited receives the changed flag on save or close. onSeekPreview fires on every drag
     * step of either bar.
     */
    public interface Host extends EditorListener {
        void onMusicEdited(boolean changed);

        void onSeekPreview();
    }
}
