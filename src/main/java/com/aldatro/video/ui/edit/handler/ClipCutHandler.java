/*
 * Trims one video clip on the editing timeline. Opening the editor builds a thumbnail strip of the
 * clip and resets the trim. Drag callbacks then record a start and end offset in microseconds and
 * seek the preview. Platform presets or a typed number set a fixed selection length, capped at the
 * clip's length. On confirm, the offsets are scaled by playback speed and written into the asset's
 * range. The registered cut callback is then notified, or the timeline is refreshed if none is
 * set.
 */
package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.PauseEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.view.SimpleClipCutView;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.widget.ExitInputDialog;
import com.meicam.sdk.NvsClip;
import com.meicam.sdk.NvsMultiThumbnailSequenceView;

import java.util.ArrayList;

import log.Logger;
import editor.EditorContext;
import util.KeyboardUtils;
import util.TimeFormatUtils;
import timeline.EditorListener;
import timeline.TimelinePresenter;

/**
 * T is only passed through to the presenter and the base handler.
 */
public class ClipCutHandler<T> extends TimelineEditHandler<T> {
	/**
	 * onClipCut is called after a confirm has written a changed range into the asset; with no
	 * callback set, refreshAll runs instead.
	 */
	public interface ClipCutCallback extends EditorListener {
		void onClipCut();
	}

	private TextView startText;
	private TextView endText;
	private View timeSelectView;
	private SimpleClipCutView clipCutView;
	private RadioGroup functionGroup;
	private TextView selectTimeText;
	private ClipCutCallback cutCallback;
	/**
	 * Offset from the strip's start, which is the clip's own beginning, not from the timeline's
	 * start.
	 */
	private long trimStart;// us
	private long trimEnd;// us, 当为0时, 表示为未裁剪
	private ExitInputDialog expDialog;
	/**
	 * Preset or typed selection length in milliseconds; it is multiplied by 1000 before going to
	 * the cut view.
	 */
	private long selectDuration = 4 * 1000;//ms
	/**
	 * Clip length on the timeline, set by buildThumbnailSequence; it stays 0 until then, so
	 * capping against it needs the strip built first.
	 */
	private long duration = 0L;// us

	@Override
	public void showEditView(SelectedAsset videoClipInfo) {
		super.showEditView(videoClipInfo);
		// Without a layout, nothing below is looked up or bound, and the view fields stay null.
		if (contentView == null)
			return;
		clipCutView = contentView.findViewById(R.id.timelineEditor);
		functionGroup = contentView.findViewById(R.id.rg_function);
		startText = contentView.findViewById(R.id.tv_select_start);
		endText = contentView.findViewById(R.id.tv_select_end);
		timeSelectView = contentView.findViewById(R.id.hsv_time_select);
		selectTimeText = contentView.findViewById(R.id.tv_select_time);
		// Must follow the lookups above: buildThumbnailSequence writes startText and endText and
		// sets duration for later capping.
		clipCutView.setThumbnails(buildThumbnailSequence());
		this.setCloseCallback(new EditCallback() {
			@Override
			public void close() {

			}

			@Override
			public void onConfirm() {
				if (getSelectedAsset() == null)
					return;
				// A zero end means no range was ever reported, so confirming leaves the asset
				// untouched.
				if (trimEnd == 0)
					return;
				TimeRange rangeOnTimeline = getSelectedAsset().getRange();
				NvsClip clip = getTimelineController().getVideoClip(getSelectedAsset());
				if (clip != null) {
					// Converts the picked offset, from the bar's start (the clip's trim-in), into the
					// asset's start. The bar is in timeline time: at speed s its offsets are s times as
					// long in the file. Example: trimIn 2,000,000 and trimStart 1,000,000 at 2x give 4,000,000 µs.
					double speed = getSelectedAsset().getSpeed();
					long startTime = clip.getTrimIn() + (long) (trimStart * speed);
					long duration = (long) ((trimEnd - trimStart) * speed);
					// An unchanged range returns before reportEdit, so re-confirming the same cut
					// is not recorded as an edit.
					if (startTime == rangeOnTimeline.getStartTimeL()
							&& duration == rangeOnTimeline.getDurationL())
						return;
					reportEdit("裁剪");
					rangeOnTimeline.setStartTime(startTime);
					rangeOnTimeline.setDuration(duration);
					if (cutCallback != null)
						cutCallback.onClipCut();
					else
						refreshAll();
				}
			}
		});
		bindPlatformButtons(contentView);
		bindClipCutListeners();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.view_clip_cut_layout;
	}

	public ClipCutHandler(EditorContext activity,
						  RelativeLayout parentLayout,
						  TimelinePresenter<T> callback) {
		super(activity, parentLayout, callback);
	}

	@Override
	public void unregisterBusListeners() {
		super.unregisterBusListeners();
	}

	/**
	 * Each preset's listener receives the other three buttons, custom included, so picking one
	 * unchecks the rest.
	 */
	private void bindPlatformButtons(View contentView) {
		RadioButton defineButton = contentView.findViewById(R.id.rb_define);
		RadioButton douyinButton = contentView.findViewById(R.id.rb_douyin);
		RadioButton kuaishouButton = contentView.findViewById(R.id.rb_kuaishou);
		RadioButton pengyouquanButton = contentView.findViewById(R.id.rb_pengyouquan);
		douyinButton.setOnCheckedChangeListener(new PlatformCheckListener(defineButton, kuaishouButton, pengyouquanButton));
		kuaishouButton.setOnCheckedChangeListener(new PlatformCheckListener(defineButton, douyinButton, pengyouquanButton));
		pengyouquanButton.setOnCheckedChangeListener(new PlatformCheckListener(defineButton, douyinButton, kuaishouButton));
		// The custom button uses a click listener rather than a check listener, so it opens the
		// dialog even when it is already checked.
		defineButton.setOnClickListener((view) -> onDefineClick(douyinButton, kuaishouButton, pengyouquanButton, view));
	}

	/**
	 * Only unchecks the presets here; selectDuration changes only if the dialog is confirmed with
	 * non-empty text.
	 */
	private void onDefineClick(RadioButton douyinButton, RadioButton kuaishouButton, RadioButton pengyouquanButton, View view) {
		douyinButton.setChecked(false);
		kuaishouButton.setChecked(false);
		pengyouquanButton.setChecked(false);
		showDurationInput();
	}

	private void bindClipCutListeners() {
		functionGroup.setOnCheckedChangeListener(this::onFunctionChanged);
		clipCutView.setOnDragCallback(new SimpleClipCutView.DragCallback() {
			@Override
			public void onRangeChanged(long start, long end) {
				trimStart = start;
				trimEnd = end;
				startText.setText(TimeFormatUtils.formatMinutesSeconds(start / 1000L));
				endText.setText(TimeFormatUtils.formatMinutesSeconds(end / 1000L));
			}

			@Override
			public void onRightDragged(long us) {
				// Trim end updates only when both the clip and editCallback exist; adding the
				// clip's in-point maps the strip offset onto the timeline.
				NvsClip clip = getTimelineController().getVideoClip(getSelectedAsset());
				if (clip != null) {
					if (editCallback != null) {
						trimEnd = us;
						long realTime = clip.getInPoint() + us;// 基于原始视频转换视频片段的相对位置
						editCallback.seekTo(realTime, true);
					}
				}
			}

			@Override
			public void onLeftDragged(long us) {
				NvsClip clip = getTimelineController().getVideoClip(getSelectedAsset());
				if (clip != null) {
					if (editCallback != null) {
						trimStart = us;
						long realTime = clip.getInPoint() + us;// 基于原始视频转换视频片段的相对位置
						editCallback.seekTo(realTime, true);
					}
				}
			}
		});
	}

	/**
	 * A cleared group reports -1, which matches neither branch and is ignored; both real modes
	 * pause playback.
	 */
	private void onFunctionChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.rb_duration) {
			selectTimeText.setVisibility(View.VISIBLE);
			timeSelectView.setVisibility(View.VISIBLE);
			clipCutView.setEditMode(true);
			clipCutView.dispatchLeftDrag();
			updateSelectTimeText();
			getEventBus().post(new PauseEvent());
		} else if (checkedId == R.id.rb_clip) {
			selectTimeText.setVisibility(View.GONE);
			timeSelectView.setVisibility(View.GONE);
			clipCutView.setEditMode(false);
			clipCutView.dispatchDrag(false);
			getEventBus().post(new PauseEvent());
		}
	}

	private ArrayList<NvsMultiThumbnailSequenceView.ThumbnailSequenceDesc> buildThumbnailSequence() {
		ArrayList<NvsMultiThumbnailSequenceView.ThumbnailSequenceDesc> desArray = new ArrayList<>();
		NvsClip clip = getTimelineController().getVideoClip(getSelectedAsset());
		if (clip == null)
			return desArray;

		NvsMultiThumbnailSequenceView.ThumbnailSequenceDesc desc = new NvsMultiThumbnailSequenceView.ThumbnailSequenceDesc();
		// The thumbnails span the clip's own footage, from its trim-in to its trim-out, and the
		// trim starts undragged.
		duration = clip.getOutPoint() - clip.getInPoint();
		long outPoint = duration;
		// Zeroing trimEnd makes onConfirm return early until the cut view reports a range or a
		// drag.
		trimStart = trimEnd = 0;
		desc.mediaFilePath = clip.getFilePath();
		desc.trimIn = clip.getTrimIn();
		desc.trimOut = clip.getTrimOut();
		// The strip's own axis starts at 0, so reported offsets are relative to the clip. Example:
		// in-point 5,000,000 and out-point 9,000,000 give a strip from 0 to 4,000,000 µs.
		desc.inPoint = 0;
		desc.outPoint = outPoint;
		desc.stillImageHint = false;
		desArray.add(desc);
		startText.setText(TimeFormatUtils.formatMinutesSeconds(0L));
		endText.setText(TimeFormatUtils.formatMinutesSeconds(outPoint / 1000L));
		return desArray;
	}

	private class PlatformCheckListener implements CompoundButton.OnCheckedChangeListener {
		private RadioButton[] buttons;

		public PlatformCheckListener(RadioButton... buttons) {
			this.buttons = buttons;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Reacts only to a user press, so the setChecked(false) calls made in code on the
			// other buttons do not re-enter this logic.
			if (buttonView.isPressed()) {
				// 取消所有的选择
				if (buttons != null) {
					for (RadioButton cur : buttons) {
						cur.setChecked(false);
					}
					int id = buttonView.getId();
					if (id == R.id.rb_douyin) {
						selectDuration = 15 * 1000;
					} else if (id == R.id.rb_kuaishou) {
						selectDuration = 17 * 1000;
					} else if (id == R.id.rb_pengyouquan) {
						selectDuration = 10 * 1000;
					}
					// Clearing first makes check fire the group listener even if rb_duration was
					// already checked, because RadioGroup skips re-checking the same id.
					functionGroup.clearCheck();
					functionGroup.check(R.id.rb_duration);
					// Example: Douyin asks 15,000 ms, but an 8,000,000 µs clip allows 8,000 ms, so
					// the selection is capped and a toast shown.
					if (selectDuration > duration / 1000) {
						selectDuration = duration / 1000;
						getActivity().showToast("时长不能超过视频长度");
					}
					clipCutView.setSelectedDuration(selectDuration * 1000);
					endText.setText(TimeFormatUtils.formatMinutesSeconds(selectDuration));
					updateSelectTimeText();
					endText.postInvalidate();
				}
			}
		}
	}

	/**
	 * Integer division drops the remainder. Example: a capped 12,345 ms reads "12s".
	 */
	@SuppressLint("SetTextI18n")
	private void updateSelectTimeText() {
		selectTimeText.setText("当前选择:" + (selectDuration / 1000) + "s");
	}

	/**
	 * 显示时长输入框
	 */
	private void showDurationInput() {
		expDialog = new ExitInputDialog(
				getActivity(),
				new ExitInputDialog.InputCallback() {
					@Override
					public void sure(String nickName) {
						try {
							if (!TextUtils.isEmpty(nickName)) {
								// The input is whole seconds converted to milliseconds;
								// non-numeric text throws and is only logged, leaving the
								// selection unchanged.
								selectDuration = Integer.valueOf(nickName) * 1000L;
								if (selectDuration > duration / 1000) {
									selectDuration = duration / 1000;
									getActivity().showToast("时长不能超过视频长度");
								}
								functionGroup.clearCheck();
								functionGroup.check(R.id.rb_duration);
								endText.setText(TimeFormatUtils.formatMinutesSeconds(selectDuration));
								clipCutView.setSelectedDuration(selectDuration * 1000);
								updateSelectTimeText();
								endText.postInvalidate();
								// The keyboard is hidden only on this success path; empty input or
								// a parse error leaves it open.
								KeyboardUtils.hideKeyboard(expDialog.getContentInput());
							}
						} catch (Exception E) {
							Logger.error(logTag, E);
						}
					}

					@Override
					public void cancel() {

					}
				},
				ExitInputDialog.DialogMode.NUMINPUT,
				false);
		expDialog.setTitleText("时长");
		expDialog.show();
	}

	/**
	 * A null callback makes confirm fall back to refreshAll.
	 */
	public void setCutCallback(ClipCutCallback cutCallback) {
		this.cutCallback = cutCallback;
	}
}
