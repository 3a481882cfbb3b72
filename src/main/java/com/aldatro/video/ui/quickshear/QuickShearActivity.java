/*
 * Runs a speech-driven cutting screen: it builds a composition from the files in the static
 * pendingPaths, shows it in a preview, runs speech recognition over the timeline, and turns the
 * result into a list of text rows plus the silent gaps between them. Loading flows from
 * createProject on a background executor to initEditor and then setupLayoutListener; the editor's
 * first seek starts startRecognition, whose result feeds rebuildSegments. Deleting rows cuts the
 * matching spans out of the media assets, shifts later rows earlier and records an undo step in
 * CompositionHistory, which the back and forward buttons replay. Row times are doubles in seconds
 * while editor positions are microseconds, so values are multiplied or divided by 1,000,000
 * wherever the two meet. Export either saves and opens the full editor or hands the assets and
 * captions back to the caller, depending on fromTool.
 */
package com.aldatro.video.ui.quickshear;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor.AudioToTextHandler;
import app.editor.TemplateEditor;
import app.editor.TemplatePlaybackController;

import app.editor2.CompositionHistory;
import app.editor2.EditorCleaner;
import app.editor2.KeyboardHeightObserver;
import app.editor2.KeyframeConvertManager;
import app.editor2.TimeRangeUtil;

import app.popup.LanguagePopup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.AutoRegBean;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.ResetViewRefreshEvent;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.edit.view.VideoThumbnailLoader;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.ModelUtils;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.utils.ScreenUtils;
import com.meicam.sdk.NvsLiveWindowExt;
import com.meicam.sdk.NvsStreamingContext;

import kotlin.Unit;

import app.file.FileUtil;

import log.Logger;

import util.FloatFormatter;

import media.MediaFileUtils;

import editor.EditorContext;

import dialog.ProgressDialog;

import util.HashUtils;
import util.KeyboardUtils;
import util.MainHandler;
import util.StatusBarUtils;
import util.TimeFormatUtils;

import timeline.EditorListener;
import timeline.TimelinePresenter;

import display.DensityUtils;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

@SuppressLint({"NonConstantResourceId"})
@Route(path = "/ui/quickshear/QuickShearActivity")
public class QuickShearActivity extends JFTBaseActivity implements TemplatePlaybackController.PlaybackListener {
    public static int requestCodeEdit = 1000;
    // Result code that returnResult sets when the edits are handed back to the caller.
    public static int resultCodeSaved = 2000;
    // File paths read by createProject, one asset per entry; the list must be filled before this
    // screen loads, because it is read without a null check.
    public static ArrayList<String> pendingPaths;
    @BindView(R.id.rl_top_head)
    RelativeLayout topView;
    @BindView(R.id.iv_close)
    ImageView ivClose;
    @BindView(R.id.rl_main_video)
    RelativeLayout rlMainVideo;
    @BindView(R.id.rl_video)
    RelativeLayout rlVideo;
    @BindView(R.id.rv_list)
    RecyclerView listView;
    @BindView(R.id.liveWindow)
    NvsLiveWindowExt liveWindow;
    @BindView(R.id.ll_invalidContainer)
    LinearLayout llInvalidContainerView;
    @BindView(R.id.iv_video_play)
    ImageView ivVideoPlay;
    @BindView(R.id.tv_current_time)
    TextView tvCurrentTime;
    @BindView(R.id.tv_total_time)
    TextView tvTotalTime;
    @BindView(R.id.tv_completed)
    TextView completedTextView;
    @BindView(R.id.rl_option)
    RelativeLayout rlOptionView;
    @BindView(R.id.rl_subOption)
    RelativeLayout rlSubOptionView;
    @BindView(R.id.btn_output)
    TextView btnOutput;
    @BindView(R.id.tv_multiSelect)
    TextView multiSelectTextView;
    @BindView(R.id.ll_invalid)
    LinearLayout llInvalidView;
    @BindView(R.id.ll_delete)
    LinearLayout llDeleteView;
    @BindView(R.id.tv_invalid)
    TextView invalidTextView;
    @BindView(R.id.iv_recallPre)
    ImageView preImageView;
    @BindView(R.id.iv_recallNext)
    ImageView nextImageView;
    // Filled from the intent extra of the same name; when true, export saves and opens the full
    // editor, and when false it returns the result to the caller.
    @Autowired
    public boolean fromTool = true;
    // Put back unchanged into the result intent under the same key.
    @Autowired
    public String selectedAssetId = "";
    // The caller's directory: returnResult copies each asset's composition file into it. It is
    // separate from project.editorDirectory, the temp folder this screen works in.
    @Autowired
    public String editorDirectory = "";
    private TemplateEditor editor;
    // The current composition; undo and redo replace this reference, so a reference saved earlier
    // goes stale after recallPrevious or recallNext.
    private QuickShearComposition project;
    private MediaAsset currentAsset;
    // Size of the preview container, measured once at the first layout pass with a nonzero size.
    private Size canvasSize;
    private RecyclerAdapter<QuickShearSegment> segmentAdapter;
    private LinearLayoutManager layoutManager;
    // Raw rows from the recognizer, all NORMAL, before any gaps are added.
    private List<QuickShearSegment> recognizedSegments = new ArrayList();
    // Rows shown in the list. rebuildSegments and deleteSegments also store this same list as
    // project.clips, and undo or redo replace it with the restored composition's clips.
    private List<QuickShearSegment> segments = new ArrayList();
    private boolean multiSelectMode = false;
    // The single selection outside multi-select; previousSegment keeps the one before it so
    // updateSelectionHighlight can repaint just those two rows.
    private QuickShearSegment selectedSegment = null;
    private QuickShearSegment previousSegment = null;
    // Rows ticked in multi-select, matched by reference because QuickShearSegment does not
    // override equals.
    private List<QuickShearSegment> checkedSegments = new ArrayList<>();
    // Last RecyclerView scroll state. Together with isScrolling it separates a drag, and the fling
    // that follows a drag, from scrolls started in code.
    private int scrollState = 0;
    private boolean isScrolling = false;
    // Row whose text the keyboard is editing. editingText holds that row's text from before the
    // edit and is compared when the keyboard hides to decide whether to record an undo step.
    private QuickShearSegment editingSegment = null;
    private String editingText = null;
    private KeyboardHeightObserver keyboardPopup;
    // Timeline start, in seconds, of each asset keyed by id; filled in rebuildSegments and read by
    // splitAssetsByRemoved.
    private Map<String, Double> assetOffsets = new HashMap<>();
    private EditText editText;
    private ProgressDialog progressDialog;
    private AudioToTextHandler<AudioToTextHandler.AudioToTextView> recognizer;
    // Cleared at the first seek so that recognition starts only once per editor.
    private boolean layoutAllowed = true;
    private String projectDirectory;
    // Makes releaseResources run only once, even though close, export and onDestroy all call it.
    private boolean resourcesReleased = false;

    // Pauses playback and moves the preview to a time in microseconds. A time at or past the end
    // wraps to 0, so on a 10,000,000 microsecond timeline a seek to 10,000,000 lands on 0. Does
    // nothing before the editor exists.
    private void seekTo(long timeMicros) {
        if (editor == null) return;
        pauseEditor();
        long duration = editor.timeline.getDuration();
        long position = (timeMicros >= duration) ? 0 : timeMicros;
        editor.seekTo(position);
        updateTimeLabels(position, duration);
    }

    // Takes microseconds and divides by 1000, so the formatter receives milliseconds; 65,000,000
    // becomes 65,000.
    private void updateTimeLabels(long currentPos, long totalDuration) {
        tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(currentPos / 1000));
        tvTotalTime.setText(TimeFormatUtils.formatMinutesSeconds(totalDuration / 1000));
    }

    private void pauseEditor() {
        if (editor != null) {
            editor.stopPlaybackIfActive();
        }
    }

    // Waits for the preview container to have a real size, then sizes it to the composition's
    // canvas and creates and builds the editor. Nothing that uses editor can run before this
    // callback does.
    private void setupLayoutListener() {
        // 添加布局完成监听器，等待video view layout完成
        rlVideo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes with a zero width or height are ignored, so the listener stays
                // attached until the container has been measured.
                if (rlVideo.getHeight() > 0 && rlVideo.getWidth() > 0) {
                    // video view layout完成，移除监听器
                    rlVideo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // 获取当前画布尺寸，用于调整容器大小
                    if (canvasSize == null) {
                        canvasSize = new Size(rlVideo.getWidth(), rlVideo.getHeight());
                    }
                    // 计算编辑画布预览尺寸
                    Size canvasSize = project.getEditCanvasSize(DensityUtils.getScreenWidth(getApplicationContext()), QuickShearActivity.this.canvasSize.getHeight());
                    // 调整预览容器尺寸以匹配画布比例
                    ViewGroup.LayoutParams layout = rlVideo.getLayoutParams();
                    // The local canvasSize shadows the field, so the field keeps the measured
                    // container size while the container takes the computed canvas size.
                    layout.width = canvasSize.getWidth();
                    layout.height = canvasSize.getHeight();
                    rlVideo.setLayoutParams(layout);

                    // 创建模板编辑器实例，传入当前上下文、项目数据、预览窗口等参数
                    editor = new TemplateEditor(QuickShearActivity.this, project, liveWindow, rlVideo, canvasSize);
                    // 设置编辑器事件监听器
                    editor.setListener(QuickShearActivity.this);
                    // Looping is off, so playback stops at the end and onPlaybackEnded resets the
                    // play icon.
                    editor.setLooping(false);
                    // Recognition starts from the first seek callback rather than directly, and
                    // layoutAllowed stops later seeks from starting it again.
                    editor.setSeekingCallback((timeline, timeStamp) -> {
                        if (layoutAllowed) {
                            layoutAllowed = false;
                            startRecognition();
                        }
                    });

                    // 构建时间线和预览视图
                    editor.build();

                    // 更新时间标签和按钮状态
                    updateTimeLabels(editor.getCurrentPosition(), editor.timeline.getDuration());
                    // Close stays disabled from hideControls until this point, once an editor
                    // exists.
                    setEnabledWithAlpha(ivClose, true);
                }
            }
        });

        // 触发布局更新，确保布局参数修改后重新测量和布局
        rlVideo.requestLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_shear_layout);
        ButterKnife.bind(this);
    }

    // hideControls keeps the actions disabled until the editor and recognized rows exist.
    // setupSegmentList runs before loading begins, because later steps call the adapter.
    @Override
    public void initLoading() {
        super.initLoading();
        progressDialog = KeyboardUtils.createProgressDialog(this);
        hideControls();
        setupSegmentList();
        // initialize a project
        loadProjectAsync();
        setupKeyboardPopup();
    }

    // disable buttons and labels
    private void hideControls() {
        updateNavButtons(false, false);
        setEnabledWithAlpha(ivClose, false);
        setEnabledWithAlpha(btnOutput, false);
        setEnabledWithAlpha(multiSelectTextView, false);
        setEnabledWithAlpha(llInvalidContainerView, false);
    }

    @Override
    public void initViews(View... customViews) {
        super.initViews(customViews);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(false, this);
    }

    @Override
    public void onDestroy() {
        // Frees the editor and shared caches before the base class tears down; the flag in
        // releaseResources makes a second call return at once.
        releaseResources();
        super.onDestroy();
    }

    @OnClick
    @Override
    public void onViewClick(View view) {
        super.onViewClick(view);
        // An exception from any handler is logged with the base tag and swallowed, so a failing
        // action leaves the screen open.
        try {
            switch (view.getId()) {
                // Close the activity
                case R.id.iv_close:
                    // The keyboard is hidden and engine resources are released before finish, so
                    // they are freed without waiting for onDestroy.
                    KeyboardUtils.hideKeyboard(editText);
                    releaseResources();
                    clearEditFocus();
                    finish();
                    break;
                // go pre
                case R.id.iv_recallPre:
                    recallPrevious();
                    break;
                // go next
                case R.id.iv_recallNext:
                    recallNext();
                    break;
                // play or pause video
                case R.id.iv_video_play:
                    togglePlayback();
                    break;
                // set up the multi-selection mode
                case R.id.tv_multiSelect:
                    enterMultiSelect();
                    break;
                // finish the edit
                case R.id.tv_completed:
                    finishEditing();
                    break;
                // Invalid button
                case R.id.ll_invalid:
                    showDeleteOptions();
                    break;
                // delete the selected segment
                case R.id.ll_delete:
                    deleteChecked();
                    break;
                // Clears every INVALID row in one step, while ll_delete removes only the ticked
                // rows.
                case R.id.ll_invalidContainer:
                    deleteInvalidSegments();
                    break;
                // export
                case R.id.btn_output:
                    onOutputClicked();
                    break;
            }
        } catch (Exception ex) {
            Logger.error(tag, ex);
        }
    }

    // Removes focus from the field being edited and makes it unfocusable; does nothing when no
    // field is being edited.
    private void clearEditFocus() {
        if (editText != null) {
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            editText.clearFocus();
        }
    }

    private void togglePlayback() {
        KeyboardUtils.hideKeyboard(editText);
        clearEditFocus();
        editor.togglePlayback();
    }

    // Switches the bottom bar to the multi-select options and rebinds every row so convert shows
    // tick icons. Delete starts enabled only if rows are already ticked.
    private void enterMultiSelect() {
        pauseEditor();
        setTopViewVisible(false);
        multiSelectMode = true;
        setEnabledWithAlpha(llDeleteView, !checkedSegments.isEmpty());
        rlOptionView.setVisibility(View.INVISIBLE);
        rlSubOptionView.setVisibility(View.VISIBLE);
        segmentAdapter.notifyDataSetChanged();
    }

    // multiSelectMode is cleared before seekToSegment, so that call selects a single row instead
    // of ticking one. isInvoker is true, so the row under the play position is reselected even if
    // it has not changed, and all ticks are dropped.
    private void finishEditing() {
        pauseEditor();
        setTopViewVisible(true);
        multiSelectMode = false;
        seekToSegment(editor.getCurrentPosition(), true);
        checkedSegments = new ArrayList<>();
        rlOptionView.setVisibility(View.VISIBLE);
        rlSubOptionView.setVisibility(View.INVISIBLE);
        segmentAdapter.notifyDataSetChanged();
    }

    //initialize the segment list
    private void setupSegmentList() {
        // Calculate the list bottom padding: screen height minus 319dp minus 20dp.
        int topHeight = 319;
        int bottomHeight = 20;
        int paddingBottom = ScreenUtils.getScreenHeight(this) - DensityUtils.dpToPx(this, topHeight) - DensityUtils.dpToPx(this, bottomHeight);
        // The large bottom padding lets even the last rows scroll up to the first visible
        // position, which the scroll listener treats as the current row.
        listView.setPadding(0, 0, 0, paddingBottom);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        listView.setLayoutManager(layoutManager);
        // 创建segment适配器
        segmentAdapter = new RecyclerAdapter<QuickShearSegment>(this, segments, new int[]{R.layout.item_quick_shear_layout}) {
            @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
            @Override
            protected void convert(ViewHolder holder, QuickShearSegment segment) {
                LinearLayout root = (LinearLayout) holder.getView(R.id.ll_container);
                EditText etText = (EditText) holder.getView(R.id.et_text);
                TextView tvTime = (TextView) holder.getView(R.id.tv_time);
                ImageView ivSelected = (ImageView) holder.getView(R.id.iv_selected);
                ImageView ivDelete = (ImageView) holder.getView(R.id.iv_delete);
                CardView invalid = (CardView) holder.getView(R.id.cl_empty);
                CardView repeat = (CardView) holder.getView(R.id.cl_repeat);
                FrameLayout flFlag = (FrameLayout) holder.getView(R.id.fl_flag);
                FrameLayout flSelect = (FrameLayout) holder.getView(R.id.fl_select);
                // The watcher added at the previous bind is kept in the view tag and removed
                // first, so the setText below and later typing never run a watcher left from an
                // earlier bind.
                Object oldWatcher = etText.getTag(R.id.et_text);
                if (oldWatcher instanceof TextWatcher) {
                    etText.removeTextChangedListener((TextWatcher) oldWatcher);
                }

                // Segment configuration
                boolean isDuplicate = isDuplicate(segment);
                // INVALID and EMPTY rows show their length with one decimal, so a 2.34 s gap reads
                // 2.3s, with INVALID rows in the disabled colour; NORMAL rows show their text.
                if (segment.type == QuickShearSegment.SegmentType.INVALID) {
                    etText.setText(String.format(Locale.getDefault(), "%.1fs", segment.getDuration()));
                    etText.setTextColor(ContextCompat.getColor(context, R.color.ksw_md_solid_checked_disable));
                } else {
                    if (segment.type == QuickShearSegment.SegmentType.EMPTY) {
                        etText.setText(String.format(Locale.getDefault(), "%.1fs", segment.getDuration()));
                    } else {
                        etText.setText(segment.text);
                    }
                    etText.setTextColor(ContextCompat.getColor(context, R.color.line_color));
                }
                invalid.setVisibility(segment.type == QuickShearSegment.SegmentType.INVALID ? View.VISIBLE : View.GONE);
                repeat.setVisibility(isDuplicate ? View.VISIBLE : View.GONE);
                // The flag container is hidden only when the row is neither a duplicate nor
                // INVALID.
                flFlag.setVisibility((!isDuplicate && segment.type != QuickShearSegment.SegmentType.INVALID) ? View.GONE : View.VISIBLE);

                // Compared by reference with the single selection.
                boolean eq = selectedSegment != null && selectedSegment == segment;
                // In multi-select a row shows its tick state instead of its time and delete icon,
                // and the background marks ticked rows.
                if (multiSelectMode) {
                    boolean checked = isChecked(segment);
                    ivSelected.setVisibility(View.VISIBLE);
                    tvTime.setVisibility(View.GONE);
                    ivDelete.setVisibility(View.INVISIBLE);
                    if (checked) {
                        ivSelected.setImageResource(R.drawable.qs_selected_icon);
                        root.setBackgroundColor(ContextCompat.getColor(context, R.color.editorViewBackgroundColor));
                    } else {
                        ivSelected.setImageResource(R.drawable.qs_unselected_icon);
                        root.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
                    }

                } else {
                    ivSelected.setVisibility(View.GONE);
                    // Selected segment configuration
                    tvTime.setVisibility(View.VISIBLE);
                    // startTime is in seconds and the formatter takes milliseconds, so 12.5 s is
                    // passed as 12,500.
                    tvTime.setText(TimeFormatUtils.formatMinutesSeconds((long) (segment.startTime * 1000)));
                    if (eq) {
                        root.setBackgroundColor(ContextCompat.getColor(context, R.color.editorViewBackgroundColor));
                        ivDelete.setVisibility(View.VISIBLE);
                    } else {
                        root.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
                        ivDelete.setVisibility(View.INVISIBLE);
                    }

                }

                // The tick area responds only in multi-select; the text field below handles taps
                // in both modes.
                flSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (multiSelectMode) {
                            onSegmentTapped(etText, segment);
                        }
                    }
                });

                // Add a click event handling
                etText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSegmentTapped(etText, segment);
                    }
                });

                // Typing writes into editingSegment, the row opened for editing, not into this
                // row's segment. Keeping the text on the model makes a rebind show the edit.
                TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String text = etText.getText().toString();
                        if (editingSegment != null) {
                            editingSegment.text = text;
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                };
                etText.addTextChangedListener(watcher);
                // Stored under the field's id so the next bind of this view can remove it.
                etText.setTag(R.id.et_text, watcher);

                // Delete event handling
                ivDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The delete icon is visible only on the selected row outside
                        // multi-select; this removes that one row through deleteSegments.
                        deleteSegment(segment);
                    }
                });

            }
        };

        listView.setAdapter(segmentAdapter);
        // 添加滚动监听，跟踪第一个可见segment并更新选中状态
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (multiSelectMode) return;
                // Outside multi-select, only user scrolls move the selection and preview to the
                // top row: a drag, or the fling that follows one. scrollToPosition and
                // smoothScrollToPosition never pass through DRAGGING, so scrolls started in code
                // do not change the selection here.
                if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING || isScrolling) {
                    // Track the first visible segment and update the selection status.
                    QuickShearSegment firstVisibleSegment = findFirstVisibleSegment();
                    if (firstVisibleSegment != null) {
                        // Posted rather than run inline, so the selection and seek happen after
                        // the current scroll callback returns.
                        MainHandler.getInstance().postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                selectSegment(firstVisibleSegment);
                                // Seconds to microseconds, so 3.2 s becomes 3,200,000.
                                seekTo((long) (firstVisibleSegment.startTime * 1000000));
                            }
                        });
                    }
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (multiSelectMode) return;

                // Dragging has stopped: select the segment the list came to rest on.
                boolean isSmoothScrollComplete = (scrollState == RecyclerView.SCROLL_STATE_DRAGGING && newState == RecyclerView.SCROLL_STATE_IDLE);
                // A fling that followed a drag has come to rest.
                boolean isResetComplete = (isScrolling && newState == RecyclerView.SCROLL_STATE_IDLE);
                // When the list comes to rest, the top row is selected, the preview seeks to its
                // start and the list is scrolled to it.
                if (isSmoothScrollComplete || isResetComplete) {
                    scrollState = newState;
                    QuickShearSegment firstVisibleSegment = findFirstVisibleSegment();
                    if (firstVisibleSegment != null) {
                        MainHandler.getInstance().postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                selectSegment(firstVisibleSegment);
                                seekTo((long) (firstVisibleSegment.startTime * 1000000));
                                int index = indexOfSegment(firstVisibleSegment);
                                listView.scrollToPosition(index);
                            }
                        });
                    }
                }

                // Start scrolling.
                if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING && newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    // A drag followed by SETTLING is a fling; isScrolling keeps onScrolled
                    // tracking the top row until the state returns to IDLE.
                    isScrolling = true;
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isScrolling = false;
                }
                scrollState = newState;

                // Once begin scrolling, hide the keyboard and pause playback.
                if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    KeyboardUtils.hideKeyboard(editText);
                    clearEditFocus();
                    pauseEditor();
                }
            }
        });
    }

    // Processing events of user clicking on text segment
    private void onSegmentTapped(EditText etText, QuickShearSegment segment) {
        // Whether the tapped segment is the currently selected one
        boolean contains = selectedSegment != null && selectedSegment == segment;

        // In multi-select a tap toggles the row's tick. Otherwise a tap on the selected row opens
        // it for editing and a tap on any other row only selects it, so editing takes two taps.
        boolean isSelectedSegment = multiSelectMode ? isChecked(segment) : contains;

        if (isSelectedSegment) {
            if (multiSelectMode) {
                deselectSegment(segment);
            } else {
                // Note: only normal segments can be edited
                if (segment.type != QuickShearSegment.SegmentType.NORMAL)
                    return;
                // The text from before the edit is saved so that onKeyboardHidden can tell whether
                // anything changed and record a single undo step.
                editingText = etText.getText().toString();
                editingSegment = segment;
                editText = etText;
                KeyboardUtils.showKeyboard(this, etText);
                // Places the cursor at the end of the text.
                etText.setSelection(editingText.length());
            }
        } else {
            // Closes any edit still open on another row before the selection moves.
            KeyboardUtils.hideKeyboard(editText);
            // Regardless of whether the clicked segment is selected or not, first select the segment and wait for the next operation.
            selectSegment(segment);
            if (!multiSelectMode) {
                // Scroll list to segment
                int index = indexOfSegment(segment);
                listView.scrollToPosition(index);
                seekTo((long) (segment.startTime * 1000000));
            }
        }

    }

    //Start background asynchronous speech recognition
    private void startRecognition() {
        // Create and execute asynchronous task for speech-to-text conversion
        EditorContext editorContext = new EditorContext(this);
        // Extracts speech from editor.timeline using the zh_PY language's API code and reports
        // progress to the dialog. The task id is a hash of the current time, so each run gets a
        // new one.
        editorContext.setEditor(editor);
        // The view is wrapped by wrapCallback, whose presenter exposes only this model.
        recognizer = new AudioToTextHandler<>(editorContext, wrapCallback(new AudioToTextHandler.AudioToTextView() {
            @Override
            public void showProgress(String msg, float progress) {
                updateRecognizeProgress(progress);
            }

            @Override
            public void hideLoading() {
                dismissProgress();
            }

            @Override
            public void showResult(AutoRegBean bean) {
                // Result handling is posted with postOnMain because it touches views and the
                // adapter.
                MainHandler.getInstance().postOnMain(() -> {
                    dismissProgress();
                    // A null result, a result without text, and an empty text list all show a
                    // toast and leave the list empty; export is still enabled when the composition
                    // has assets.
                    if (bean != null && bean.data.text != null) {
                        recognizedSegments = new ArrayList<>();
                        for (AutoRegBean.TextBean text : bean.data.text) {
                            QuickShearSegment segment = new QuickShearSegment(text);
                            recognizedSegments.add(segment);
                        }
                        if (!recognizedSegments.isEmpty()) {
                            rebuildSegments();
                        } else {
                            showToast("未识别到文字片段");
                            setEnabledWithAlpha(btnOutput, !project.getAssets().isEmpty());
                        }
                    } else {
                        showToast("未识别到文字片段");
                        setEnabledWithAlpha(btnOutput, !project.getAssets().isEmpty());
                    }
                });
            }
        }));
        updateRecognizeProgress(0.0f);
        recognizer.startCompile(HashUtils.hash("" + System.currentTimeMillis()), LanguagePopup.Language.zh_PY.getApiCode(), editor.timeline, NvsStreamingContext.getInstance());
    }

    //Rebuild custom segments
    private void rebuildSegments() {
        // Turns recognizedSegments into a list covering the whole timeline. Gaps between spoken
        // rows become INVALID when longer than 0.5 s and EMPTY otherwise; short EMPTY gaps are
        // then absorbed into a neighbouring NORMAL row and dropped. For example, rows 1.0–2.0 and
        // 2.3–3.0 on a 5.0 s timeline give INVALID 0–1.0, the first row, the second row stretched
        // to start at 2.0, and INVALID 3.0–5.0. Nothing happens on an empty timeline or empty
        // result.
        if (editor.getTimelineDurationSeconds() <= 0)
            return;
        if (recognizedSegments.isEmpty())
            return;
        // Calculate the offset of each clip in the timeline
        List<MediaAsset> assets = project.getAssets();
        // Assets for which the editor returns no range are left out of the offset map.
        for (int i = 0; i < assets.size(); ++i) {
            MediaAsset asset = assets.get(i);
            TimeRange range = editor.getAssetTimeRange(asset);
            if (range != null) assetOffsets.put(asset.getId(), range.startTime);
        }

        enableButtons();

        segments = new ArrayList<>();
        // pointTime is the end of the previous recognized row, so each step of the loop sees the
        // gap before the current row.
        double pointTime = 0.0;
        for (QuickShearSegment segment : recognizedSegments) {
            if (pointTime < segment.startTime) {
                MediaAsset fromAsset = null, endAsset = null;
                // Finds the asset that holds the gap's start and the one that holds the row's
                // start. The loop does not break, so at a boundary shared by two assets the later
                // one wins.
                for (MediaAsset asset : project.getAssets()) {
                    TimeRange range = editor.getAssetTimeRange(asset);
                    boolean inFromRange = (pointTime >= range.startTime) && (pointTime <= range.getEndTime());
                    if (inFromRange) {
                        fromAsset = asset;
                    }
                    boolean inEndRange = (segment.startTime >= range.startTime) && (segment.startTime <= range.getEndTime());
                    if (inEndRange) {
                        endAsset = asset;
                    }
                }
                // A gap that starts in one asset and ends in another is split into two rows at the
                // first asset's end; otherwise it stays one row.
                boolean valid = !(fromAsset != null && endAsset != null && fromAsset != endAsset);
                // Both halves of a split gap take their type from the whole gap's length, so a 0.8
                // s gap split 0.6 plus 0.2 yields two INVALID rows.
                boolean invalidRange = (segment.startTime - pointTime) > 0.5;
                if (valid) {
                    AutoRegBean.TextBean textBean = new AutoRegBean.TextBean();
                    textBean.startTime = pointTime;
                    textBean.endTime = segment.startTime;
                    textBean.text = "";
                    QuickShearSegment quickShearSegment = new QuickShearSegment(textBean);
                    quickShearSegment.type = invalidRange ? QuickShearSegment.SegmentType.INVALID : QuickShearSegment.SegmentType.EMPTY;
                    segments.add(quickShearSegment);
                } else {
                    AutoRegBean.TextBean textBean1 = new AutoRegBean.TextBean();
                    textBean1.startTime = pointTime;
                    TimeRange fromRange = editor.getAssetTimeRange(fromAsset);
                    textBean1.endTime = fromRange.getEndTime();
                    textBean1.text = "";
                    QuickShearSegment quickShearSegment = new QuickShearSegment(textBean1);
                    quickShearSegment.type = invalidRange ? QuickShearSegment.SegmentType.INVALID : QuickShearSegment.SegmentType.EMPTY;
                    segments.add(quickShearSegment);

                    AutoRegBean.TextBean textBean2 = new AutoRegBean.TextBean();
                    textBean2.startTime = fromRange.getEndTime();
                    textBean2.endTime = segment.startTime;
                    textBean2.text = "";
                    QuickShearSegment quickShearSegment2 = new QuickShearSegment(textBean2);
                    quickShearSegment2.type = invalidRange ? QuickShearSegment.SegmentType.INVALID : QuickShearSegment.SegmentType.EMPTY;
                    segments.add(quickShearSegment2);
                }
            }
            segments.add(segment);
            pointTime = segment.endTime;
        }
        // There is still some time left at the end
        double remain = editor.getTimelineDurationSeconds() - pointTime;
        if (remain > 0) {
            boolean invalidRange = remain > 0.5;
            AutoRegBean.TextBean text = new AutoRegBean.TextBean();
            text.startTime = pointTime;
            text.endTime = editor.getTimelineDurationSeconds();
            text.text = "";
            QuickShearSegment segment = new QuickShearSegment(text);
            segment.type = invalidRange ? QuickShearSegment.SegmentType.INVALID : QuickShearSegment.SegmentType.EMPTY;
            segments.add(segment);
        }

        // Merge short empty gaps into the neighbouring normal segment
        for (int i = 0; i < segments.size(); ++i) {
            QuickShearSegment seg = segments.get(i);
            if (i + 1 < segments.size()) {
                QuickShearSegment next = segments.get(i + 1);
                // An EMPTY gap stretches the next row back to the gap's start when that row is
                // NORMAL, or else stretches the previous NORMAL row forward to the gap's end.
                // setStartCache and setEndCache also move the cached bounds, which deletion later
                // cuts by.
                if (seg.type == QuickShearSegment.SegmentType.EMPTY) {
                    if (next.type == QuickShearSegment.SegmentType.NORMAL) {
                        next.setStartCache(seg.startTime);
                    } else if (i - 1 >= 0) {
                        QuickShearSegment prev = segments.get(i - 1);
                        if (prev.type == QuickShearSegment.SegmentType.NORMAL) {
                            prev.setEndCache(seg.endTime);
                        }
                    }
                }
            } else if (i - 1 >= 0 && seg.type == QuickShearSegment.SegmentType.EMPTY) {
                QuickShearSegment prev = segments.get(i - 1);
                if (prev.type == QuickShearSegment.SegmentType.NORMAL) {
                    prev.setEndCache(seg.endTime);
                }
            }
        }

        // remove empty segment
        List<QuickShearSegment> temps = new ArrayList<>();
        for (QuickShearSegment segment : segments) {
            if (segment.type == QuickShearSegment.SegmentType.EMPTY) continue;
            temps.add(segment);
        }
        // The filtered list is stored as both the shown rows and project.clips, one shared list
        // object.
        segments = temps;
        project.clips = temps;

        // The first row starts out selected; previousSegment points to it as well, so the first
        // highlight repaint touches only that row.
        if (!segments.isEmpty()) {
            previousSegment = segments.get(0);
            selectedSegment = previousSegment;
        }
        updateButtons();
        // Update List form
        segmentAdapter.setData(segments);
        // Has CompositionHistory recompute the composition's duration from the new clips.
        CompositionHistory.Companion.getInstance().calculateDuration(project);
    }

    private void enableButtons() {
        setEnabledWithAlpha(btnOutput, true);
        setEnabledWithAlpha(multiSelectTextView, true);
        setEnabledWithAlpha(llInvalidContainerView, true);
    }

    // Play and multi-select depend on there being rows; export depends on there being assets.
    private void updateButtons() {
        setEnabledWithAlpha(ivVideoPlay, !segments.isEmpty());
        setEnabledWithAlpha(btnOutput, !project.getAssets().isEmpty());
        setEnabledWithAlpha(multiSelectTextView, !segments.isEmpty());
        updateInvalidLabel();
    }

    // Set function for Button click state
    private void setEnabledWithAlpha(View v, boolean enabled) {
        v.setEnabled(enabled);
        // Disabled views are drawn at half opacity.
        v.setAlpha(enabled ? 1.0f : 0.5f);
    }

    // The segment at the first visible position of the list
    private QuickShearSegment findFirstVisibleSegment() {
        // NO_POSITION (-1) from an empty list, or a position past the end of the list, gives null.
        int first = layoutManager.findFirstVisibleItemPosition();
        return (first >= 0 && first < segments.size()) ? segments.get(first) : null;
    }

    // Repaints only the previously and newly selected rows through their bound holders. Rows off
    // screen have no holder and get the right look from convert when they are next bound.
    private void updateSelectionHighlight() {
        int prevIndex = indexOfSegment(previousSegment);
        int selectedIndex = indexOfSegment(selectedSegment);
        RecyclerView.ViewHolder prevHolder = listView.findViewHolderForAdapterPosition(prevIndex);
        if (prevHolder != null) {
            LinearLayout pcontent = prevHolder.itemView.findViewById(R.id.ll_container);
            ImageView prevDelete = prevHolder.itemView.findViewById(R.id.iv_delete);
            if (pcontent != null) pcontent.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
            if (prevDelete != null) prevDelete.setVisibility(View.INVISIBLE);
        }
        RecyclerView.ViewHolder currentHolder = listView.findViewHolderForAdapterPosition(selectedIndex);
        if (currentHolder != null) {
            LinearLayout ccontent = currentHolder.itemView.findViewById(R.id.ll_container);
            ImageView currentDelete = currentHolder.itemView.findViewById(R.id.iv_delete);
            if (ccontent != null) ccontent.setBackgroundColor(ContextCompat.getColor(this, R.color.editorViewBackgroundColor));
            if (currentDelete != null) currentDelete.setVisibility(View.VISIBLE);
        }
    }

    // Matches by reference and returns 0, not -1, for null or for a row no longer in the list, so
    // callers then act on the first row.
    private int indexOfSegment(QuickShearSegment segment) {
        if (segment == null) return 0;
        for (int i = 0; i < segments.size(); i++) {
            if (segments.get(i) == segment) {
                return i;
            }
        }
        return 0;
    }

    // Selection logic
    private void selectSegment(QuickShearSegment seg) {
        // In multi-select a tick is added without checking for an existing one; onSegmentTapped
        // reaches here only for unticked rows.
        if (multiSelectMode) {
            checkedSegments.add(seg);
            int index = indexOfSegment(seg);
            segmentAdapter.notifyItemChanged(index);
            setEnabledWithAlpha(llDeleteView, !checkedSegments.isEmpty());
        } else {
            // Outside multi-select the old selection is kept in previousSegment for the repaint,
            // and any open text edit is closed.
            previousSegment = selectedSegment;
            selectedSegment = seg;
            updateSelectionHighlight();
            if (editText != null) {
                KeyboardUtils.hideKeyboard(editText);
                clearEditFocus();
            }
        }
    }

    private boolean isChecked(QuickShearSegment segment) {
        for (QuickShearSegment seg : checkedSegments) {
            if (seg == segment) return true;
        }
        return false;
    }

    private void deselectSegment(QuickShearSegment segment) {
        // Removes the first matching entry.
        checkedSegments.remove(segment);
        int index = indexOfSegment(segment);
        if (multiSelectMode) {
            // In multi-select the bound row is repainted directly; outside it the adapter rebinds
            // the row.
            RecyclerView.ViewHolder viewHolder = listView.findViewHolderForAdapterPosition(index);
            if (viewHolder != null) {
                LinearLayout root = viewHolder.itemView.findViewById(R.id.ll_container);
                ImageView ivDelete = viewHolder.itemView.findViewById(R.id.iv_delete);
                ImageView ivSelected = viewHolder.itemView.findViewById(R.id.iv_selected);
                ivSelected.setImageResource(R.drawable.qs_unselected_icon);
                root.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
                if (ivDelete != null) ivDelete.setVisibility(View.INVISIBLE);
            }
            setEnabledWithAlpha(llDeleteView, !checkedSegments.isEmpty());
        } else {
            segmentAdapter.notifyItemChanged(index);
        }
    }

    // Opens the bulk-tick popup with two options, INVALID rows and duplicate rows, each given its
    // index, whether all of its rows are already ticked, and whether it has any rows.
    private void showDeleteOptions() {
        List<QuickShearSegment> invalidSegments = getInvalidSegments();
        // Ends true only when the list is not empty and every row in it is ticked; an empty list
        // leaves it false.
        boolean invalidSelected = false;
        for (QuickShearSegment segment : invalidSegments) {
            if (!checkedSegments.contains(segment)) {
                invalidSelected = false;
                break;
            }
            invalidSelected = true;
        }
        List<QuickShearSegment> repeatSegments = getDuplicateSegments();
        boolean repeatSelected = false;
        for (QuickShearSegment segment : repeatSegments) {
            if (!checkedSegments.contains(segment)) {
                repeatSelected = false;
                break;
            }
            repeatSelected = true;
        }
        QuickShearPopup.ShearState shearState0 = new QuickShearPopup.ShearState(0, invalidSelected, !invalidSegments.isEmpty());
        QuickShearPopup.ShearState shearState1 = new QuickShearPopup.ShearState(1, repeatSelected, hasDuplicateText());
        QuickShearPopup dialog = new QuickShearPopup(this, shearState0, shearState1);
        dialog.setCallback(new QuickShearPopup.OptionChangeListener() {
            @Override
            public void onMuteChanged(boolean allSelected) {
                if (!allSelected) {
                    for (QuickShearSegment segment : invalidSegments) {
                        checkedSegments.remove(segment);
                    }
                } else {
                    // A row is checked once (it may be checked by hand already), and an untick removes
                    // one entry.
                    checkedSegments.removeAll(invalidSegments);
                    checkedSegments.addAll(invalidSegments);
                }
                setEnabledWithAlpha(llDeleteView, !checkedSegments.isEmpty());
                // Rebinds every row so the tick icons match the new ticks.
                segmentAdapter.notifyDataSetChanged();
            }

            @Override
            public void onRepeatChanged(boolean allSelected) {
                if (!allSelected) {
                    for (QuickShearSegment segment : repeatSegments) {
                        checkedSegments.remove(segment);
                    }
                } else {
                    checkedSegments.removeAll(repeatSegments);
                    checkedSegments.addAll(repeatSegments);
                }
                setEnabledWithAlpha(llDeleteView, !checkedSegments.isEmpty());
                segmentAdapter.notifyDataSetChanged();
            }
        });
        dialog.showAtBottom(R.layout.fragment_music_layout);
    }

    // Deletes the ticked rows. deleteSegments resets the ticks, so Delete ends disabled.
    private void deleteChecked() {
        pauseEditor();
        deleteSegments(checkedSegments);
        // Update the "Delete" button state
        setEnabledWithAlpha(llDeleteView, !checkedSegments.isEmpty());
    }

    private void deleteInvalidSegments() {
        pauseEditor();
        List<QuickShearSegment> temps = new ArrayList<>();
        for (QuickShearSegment segment : segments) {
            if (segment.type == QuickShearSegment.SegmentType.INVALID) {
                temps.add(segment);
            }
        }
        deleteSegments(temps);
    }

    private void deleteSegment(QuickShearSegment segment) {
        List<QuickShearSegment> temps = new ArrayList<>();
        temps.add(segment);
        deleteSegments(temps);
    }

    // Shared by all three delete paths: it records one undo step, cuts each row's span out of the
    // assets, removes only the rows a cut was made for, then refreshes the list and returns the
    // preview to the same play position. The parameter shadows the field, so the shown list is
    // reached as this.segments.
    private void deleteSegments(List<QuickShearSegment> segments) {
        recordOperation("删除文字及所选片段");
        // Position read before the rebuild and reapplied afterwards; seekTo wraps it to 0 if the
        // shortened timeline now ends at or before it.
        long position = editor.getCurrentPosition();
        // Calculate the clipping space for all segments
        List<QuickShearSegment> processedSegments = splitAssetsByRemoved(segments);
        // Remove the segment
        removeSegments(processedSegments);
        updateInvalidLabel();
        checkedSegments = new ArrayList<>();
        // The composition's clips are pointed at the list that remains after the cut.
        project.clips = this.segments;
        segmentAdapter.setData(this.segments);
        seekTo(position);
        seekToSegment(position, true);
        setEnabledWithAlpha(multiSelectTextView, !this.segments.isEmpty());
    }

    private void updateInvalidLabel() {
        List<QuickShearSegment> list = getInvalidSegments();
        String format = String.format(Locale.getDefault(), "清除无效片段(%d)", list.size());
        invalidTextView.setText(format);
        setEnabledWithAlpha(llInvalidContainerView, !list.isEmpty());
    }

    // For each row, finds the asset whose span holds the row's cached bounds and replaces it in
    // place with the parts before and after the row. For example, a source range 0–10 at offset 0
    // with a row at 4–6, whose cached bounds are the same, becomes 0–4 and 6–10. Rows that match
    // no asset are left out of the result, so removeSegments keeps them.
    private List<QuickShearSegment> splitAssetsByRemoved(List<QuickShearSegment> segments) {
        List<QuickShearSegment> newSegments = new ArrayList<>();
        List<MediaAsset> assets = project.getAssets();
        // With no assets, every row is returned so that removeSegments still drops them.
        if (assets.isEmpty()) {
            newSegments.addAll(segments);
            return newSegments;
        }
        for (QuickShearSegment segment : segments) {
            int assetStart = -1;
            List<MediaAsset> temps = new ArrayList<>();
            for (int i = 0; i < assets.size(); ++i) {
                MediaAsset asset = assets.get(i);
                TimeRange tr = asset.getRange();
                // A missing offset counts as 0.
                Double storedOffset = assetOffsets.get(asset.getId());
                double assetOffset = storedOffset != null ? storedOffset : 0;
                TimeRange assetRange = new TimeRange(tr.startTime, tr.getDuration());
                if (storedOffset != null) {
                    assetRange.startTime += assetOffset;
                }
                // An asset matches when the first FloatFormatter result is at most 0 and the
                // second at least 0; the loop stops at the first match.
                double start0 = FloatFormatter.moneyRounding(assetRange.startTime, segment.cacheStartTime, 2, RoundingMode.DOWN);
                double start1 = FloatFormatter.moneyRounding(assetRange.getEndTime(), segment.cacheEndTime, 2, RoundingMode.DOWN);
                if (start0 <= 0 && start1 >= 0) {
                    assetStart = i;
                    break;
                }
            }
            if (assetStart != -1) {
                MediaAsset clip = assets.get(assetStart);
                Double storedOffset = assetOffsets.get(clip.getId());
                double assetOffset = storedOffset != null ? storedOffset : 0;
                TimeRange tempRange = clip.getRange();
                TimeRange sourceRange0 = new TimeRange(tempRange.startTime, segment.cacheStartTime - assetOffset - tempRange.startTime);
                TimeRange sourceRange1 = new TimeRange(sourceRange0.getEndTime() + segment.getDuration(), tempRange.getEndTime() - (segment.cacheEndTime - assetOffset));
                // Parts shorter than 0.1 s are dropped, so a cut at an asset's edge leaves one
                // part or none.
                if (sourceRange0.duration >= 0.1) {
                    MediaAsset asset0 = new MediaAsset();
                    clip.copyProperty(asset0);
                    asset0.range = sourceRange0;
                    temps.add(asset0);
                }
                if (sourceRange1.duration >= 0.1) {
                    MediaAsset asset1 = new MediaAsset();
                    clip.copyProperty(asset1);
                    asset1.range = sourceRange1;
                    temps.add(asset1);
                }
                // The cut asset is replaced at its own index, which keeps the order; later rows in
                // the same call search the already split list.
                assets.remove(clip);
                assets.addAll(assetStart, temps);
                newSegments.add(segment);
            }
        }
        // The editor is rebuilt once, after all cuts.
        project.setAssets(assets);
        editor.build();
        setEnabledWithAlpha(btnOutput, !assets.isEmpty());
        return newSegments;
    }

    // Removes each given row from this.segments by reference and moves every later row earlier by
    // its length. For example, rows 0–1, 1–3 and 3–4 with 1–3 removed leave 0–1 and 1–2. Rows not
    // in the list are skipped, and only startTime and endTime move, not the cached bounds.
    private void removeSegments(List<QuickShearSegment> segments) {
        for (QuickShearSegment segment : segments) {
            // Obtain index of current segment in the array
            int index = -1;
            for (int i = 0; i < this.segments.size(); i++) {
                if (this.segments.get(i) == segment) {
                    index = i;
                    break;
                }
            }
            if (index == -1) continue;
            // Obtain the length of the currently selected segment being removed
            double duration = segment.getDuration();
            // Shift every following segment back by the removed duration
            for (int i = index + 1; i < this.segments.size(); i++) {
                QuickShearSegment seg = this.segments.get(i);
                seg.startTime -= duration;
                seg.endTime -= duration;
            }
            // Delete the corresponding segment in the array
            this.segments.remove(index);
        }
    }

    private List<QuickShearSegment> getInvalidSegments() {
        List<QuickShearSegment> invalidSegments = new ArrayList<>();
        for (QuickShearSegment segment : segments) {
            if (segment.type == QuickShearSegment.SegmentType.INVALID) {
                invalidSegments.add(segment);
            }
        }
        return invalidSegments;
    }

    // Returns every segment whose text at least two NORMAL segments have, as isDuplicate. The inner
    // list only counts matches.
    private List<QuickShearSegment> getDuplicateSegments() {
        List<QuickShearSegment> duplicateSegments = new ArrayList<>();
        for (QuickShearSegment segment : segments) {
            List<QuickShearSegment> repeatSegments = new ArrayList<>();
            for (QuickShearSegment seg : segments) {
                if (seg.type == QuickShearSegment.SegmentType.NORMAL && segment.text.equals(seg.text)) {
                    repeatSegments.add(segment);
                }
            }
            if (repeatSegments.size() > 1) {
                duplicateSegments.add(segment);
            }
        }
        return duplicateSegments;
    }

    // True when two or more NORMAL rows carry this row's text, counting the row itself if it is
    // NORMAL, so two NORMAL rows that read the same both show the repeat badge. convert calls this
    // at every bind, and each call scans the whole list.
    private boolean isDuplicate(QuickShearSegment seg) {
        List<QuickShearSegment> arr = new ArrayList<>();
        for (QuickShearSegment s : segments) {
            // 定义一个新数组，过滤出满足条件的内容
            if (s.type == QuickShearSegment.SegmentType.NORMAL && seg.text.equals(s.text)) {
                arr.add(seg);
            }
        }
        return arr.size() > 1;
    }

    // Stops at the first row whose text is shared by two NORMAL rows; tells the popup whether the
    // duplicate option has any rows.
    private boolean hasDuplicateText() {
        for (QuickShearSegment segment : segments) {
            // 定义一个新数组，过滤出满足条件的内容
            List<QuickShearSegment> repeatSegments = new ArrayList<>();
            for (QuickShearSegment seg : segments) {
                if (seg.type == QuickShearSegment.SegmentType.NORMAL && segment.text.equals(seg.text)) {
                    repeatSegments.add(segment);
                }
            }
            // 判断过滤出来的数组长度
            if (repeatSegments.size() > 1) {
                return true;
            }
        }
        return false;
    }

    // Method for find segment
    private QuickShearSegment findSegmentAt(long timestamp) {
        // Rows match on a half-open range in microseconds, so at 1,500,000 a row 0–1.5 s is
        // skipped and a row starting at 1.5 s is taken. With no match, it falls back to the
        // current selection if that is still listed, otherwise to the first row, or to null when
        // the list is empty.
        for (QuickShearSegment segment : segments) {
            long startTime = (long) (segment.startTime * 1000000);
            long endTime = (long) (segment.endTime * 1000000);
            if (startTime <= timestamp && endTime > timestamp) {
                return segment;
            }
        }
        if (this.segments.contains(selectedSegment)) {
            return selectedSegment;
        } else if (this.segments.isEmpty()) {
            return null;
        } else {
            return this.segments.get(0);
        }
    }

    private void setTopViewVisible(boolean visible) {
        topView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * @param timestamp  microseconds
     * @param isInvoker update even if the segment at the timestamp is already selected
     */
    private void seekToSegment(long timestamp, boolean isInvoker) {
        QuickShearSegment seg = findSegmentAt(timestamp);
        // During playback isInvoker is false and an unchanged row returns early, so progress ticks
        // do not keep scrolling the list.
        if (!isInvoker && selectedSegment == seg) {
            return;
        }
        // In multi-select only the row is rebound; the ticks stay as they are.
        if (multiSelectMode) {
            int index = indexOfSegment(seg);
            segmentAdapter.notifyItemChanged(index);
            setEnabledWithAlpha(llDeleteView, !checkedSegments.isEmpty());
        } else {
            selectSegment(seg);
        }
        int index = indexOfSegment(seg);
        listView.smoothScrollToPosition(index);
    }

    // Record an edit step with the given description
    public void recordOperation(String operation) {
        CompositionHistory.Companion.getInstance().recordEdit(project, operation);
    }

    // Create the project on the application's executor
    private void loadProjectAsync() {
        // createProject runs on the application's executor and posts the editor setup back through
        // handler.
        JFTBaseApplication.instance.getExecutor().execute(() -> createProject());
    }

    private void initEditor() {
        // Asset keyframes are converted before any layout or editor work; the callback then begins
        // waiting for the preview size.
        KeyframeConvertManager.getInstance().convertAssets(this, project, project.getAssets(), () -> {
            setupLayoutListener();
        });
    }

    // Only dismisses the progress dialog; the screen stays open.
    private void exitActivity() {
        dismissProgressDialog();
    }

    // Destroys and releases the editor before navigating, passes the saved project's directory on,
    // then closes this screen.
    private void openVideoEditor() {
        editor.destroy();
        releaseResources();
        dismissProgressDialog();
        ARouter.getInstance().build("/ui/edit/ActivityVEditor")
                .withString("type_template_file", project.editorDirectory)
                .navigation();
        finish();
    }

    /**
     * return the edited assets and text entities to the caller
     */
    private void returnResult(List<VideoTextEntity> textEntities) {
        editor.destroy();
        releaseResources();
        dismissProgressDialog();
        Intent intent = new Intent();
        intent.putExtra("selectedAssetId", selectedAssetId);
        JsonArray jsonAssets = new JsonArray();
        for (MediaAsset asset : project.getAssets()) {
            // Each asset's file at its composition uri is copied from this screen's temp folder
            // into the caller's editorDirectory, keeping the same relative path.
            String uri = asset.getCompositionUri();
            FileUtil.copyFile(FileUtil.joinPaths(project.editorDirectory, uri), FileUtil.joinPaths(editorDirectory, uri));
            jsonAssets.add(asset.toJson());
        }
        // Assets and captions travel as JSON array strings under the keys assets and entities.
        intent.putExtra("assets", jsonAssets.toString());
        JsonArray jsonEntities = new JsonArray();
        for (VideoTextEntity textEntity : textEntities) {
            jsonEntities.add(textEntity.toJson());
        }
        intent.putExtra("entities", jsonEntities.toString());
        setResult(resultCodeSaved, intent);
        finish();
    }

    // Saves the composition asynchronously, handing r over as the callback.
    protected void runAfterSave(Runnable r) {
        CompositionHistory.Companion.getInstance().saveCompositionAsync(project, null, false, r);
    }

    // save data model function
    private void saveAndFinish() {
        // With no project, only the dialog is closed, posted to the main thread.
        if (project == null) {
            MainHandler.getInstance().postOnMain(() -> {
                exitActivity();
            });
            return;
        }
        List<VideoTextEntity> textEntities = new ArrayList<>();
        // Each non-INVALID row becomes an auto-recognized caption at its start and length,
        // positioned at (0.5, 0.9).
        for (QuickShearSegment segment : segments) {
            if (segment.type == QuickShearSegment.SegmentType.INVALID) continue;
            VideoTextEntity textEntity = new VideoTextEntity();
            textEntity.setText(segment.text);
            textEntity.setTimeRange(new TimeRange(segment.startTime, segment.getDuration()));
            textEntity.setPosition(new Point(0.5, 0.9));
            textEntity.isAutoReg = true;
            textEntities.add(textEntity);
        }
        // Each asset gets a new random UUID id before export.
        for (MediaAsset asset : project.getAssets()) {
            asset.setId(UUID.randomUUID().toString());
        }
        // With fromTool, the captions are stored on the composition at version 2 and the full
        // editor opens once saving is done; otherwise the result goes back to the caller on the
        // main thread.
        if (fromTool) {
            project.setVideoTextEntities(textEntities);
            project.setVersion(2);
            runAfterSave(() -> {
                openVideoEditor();
            });
        } else {
            // post to main thread
            MainHandler.getInstance().postOnMain(() -> {
                returnResult(textEntities);
            });
        }
    }

    // Returns null typed as kotlin Unit, so this method fits the callback that undo and redo take
    // to update the two buttons.
    private Unit setRecallButtons(Boolean preEnable, Boolean nextEnable) {
        updateNavButtons(preEnable, nextEnable);
        return null;
    }

    private void updateNavButtons(boolean preEnable, boolean nextEnable) {
        if (preImageView != null) setEnabledWithAlpha(preImageView, preEnable);
        if (nextImageView != null) setEnabledWithAlpha(nextImageView, nextEnable);
    }

    // Replaces the composition with the undo state, keeping the current editorDirectory, rebuilds
    // the editor and takes its clips as the row list. The play position is read before the rebuild
    // and restored after it; a null result leaves everything unchanged.
    private void recallPrevious() {
        QuickShearComposition undo = (QuickShearComposition) CompositionHistory.Companion.getInstance().undo(project, this::setRecallButtons);
        if (undo == null) return;
        undo.editorDirectory = project.editorDirectory;
        project = undo;
        final long position = editor.getCurrentPosition();
        editor.setComposition(undo);
        editor.build();
        segments = project.clips;
        updateButtons();
        segmentAdapter.setData(segments);
        seekTo(position);
        seekToSegment(position, true);
        setEnabledWithAlpha(btnOutput, !project.getAssets().isEmpty());
    }

    // Same steps as recallPrevious, but using redo.
    private void recallNext() {
        QuickShearComposition undo = (QuickShearComposition) CompositionHistory.Companion.getInstance().redo(project, this::setRecallButtons);
        if (undo == null) return;
        undo.editorDirectory = project.editorDirectory;
        project = undo;
        final long position = editor.getCurrentPosition();
        editor.setComposition(undo);
        editor.build();
        segments = project.clips;
        updateButtons();
        segmentAdapter.setData(segments);
        seekTo(position);
        seekToSegment(position, true);
        setEnabledWithAlpha(btnOutput, !project.getAssets().isEmpty());
    }


    // Saving runs through runInBackground; saveAndFinish posts its view work back with postOnMain.
    private void onOutputClicked() {
        KeyboardUtils.hideKeyboard(editText);
        clearEditFocus();
        showProgressDialog();
        MainHandler.getInstance().runInBackground(() -> {
            saveAndFinish();
        });
    }

    // initialize the data model function
    private void createProject() {
        // A fresh temp folder holds the project. Each pending path becomes one asset with its
        // default range, and the source path is recorded as its origin.
        projectDirectory = MediaFileUtils.ensureTempDir("");
        project = new QuickShearComposition(projectDirectory);
        List<MediaAsset> assets = new ArrayList<>();
        for (int i = 0; i < pendingPaths.size(); ++i) {
            String path = pendingPaths.get(i);
            TimeRange range = TimeRangeUtil.defaultTimeRange(path);
            // currentAsset ends up holding the last asset built.
            currentAsset = new MediaAsset(path, range, project.editorDirectory);
            currentAsset.setOriginPath(path);
            assets.add(currentAsset);
        }
        project.setAssets(assets);
        // Editor setup is posted through handler rather than run on the executor thread.
        handler.post(() -> initEditor());
    }

    // Watches for the keyboard hiding through a global layout listener attached to the decor view.
    private void setupKeyboardPopup() {
        keyboardPopup = new KeyboardHeightObserver(this, new KeyboardHeightObserver.KeyboardListener() {
            @Override
            public void onKeyboardShown(int keyboardHeightInPx) {

            }

            @Override
            public void onKeyboardHidden() {
                // When an edit ends with text different from the text it started with, one undo
                // step is recorded. All edit state is then reset and every row is rebound.
                if (editingText != null && editingSegment != null) {
                    if (!editingSegment.text.equals(editingText)) {
                        recordOperation("修改文字");
                    }
                    clearEditFocus();
                }
                editingText = null;
                editingSegment = null;
                editText = null;
                segmentAdapter.notifyDataSetChanged();
            }
        });
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardPopup.getLayoutListener());
    }

    // Runs only once. Releases the editor, then clears the undo history, keyframe conversions,
    // thumbnail cache and engine caches, and finally calls EditorCleaner.
    private void releaseResources() {
        if (resourcesReleased) return;
        resourcesReleased = true;
        if (editor != null) {
            editor.release();
        }
        CompositionHistory.Companion.getInstance().clearHistory();
        KeyframeConvertManager.getInstance().cancelAll();
        VideoThumbnailLoader.instance.clearAll();
        NvsStreamingContext.getInstance().clearCachedResources(false);
        EditorCleaner.getInstance().cleanUp();
    }

    // A presenter that returns the given model and nothing else: container and layout are null,
    // seek and refresh do nothing, and holders is not used.
    public <T extends EditorListener> TimelinePresenter<T> wrapCallback(T model, ViewGroup... holders) {
        return new TimelinePresenter<T>() {
            @Override
            public T getModel() {
                return model;
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public TimelineEditorLayout getLayout() {
                return null;
            }

            @Override
            public void seekTo(long timeStamp, boolean render) {

            }

            @Override
            public void refresh() {

            }
        };
    }

    // Method of updating speech recognition progress
    private void updateRecognizeProgress(float percent) {
        // percent is truncated to an int on a 0 to 100 scale, so 42.7 shows as 42/100; nothing
        // happens before the dialog exists.
        if (progressDialog == null) return;
        int progress = (int) percent;
        progressDialog.setProgress(progress, 100, "文字识别中：" + progress + "/100");
    }

    // Method of turning off progress bar
    private void dismissProgress() {
        if (progressDialog == null) return;
        progressDialog.dismiss();
    }

    @Override
    public void onPlaybackStarted() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_pause);
    }

    @Override
    public void onPlaybackPaused() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_play);
    }

    @Override
    public void onPlaybackEnded() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_play);
    }

    // Each progress tick updates the time labels and moves the selection to the row under the play
    // head.
    @Override
    public void onPlaybackProgress(long currentPosUs, long totalDurationUs) {
        updateTimeLabels(currentPosUs, totalDurationUs);
        seekToSegment(currentPosUs, false);
    }

    // A ResetViewRefreshEvent carries whether undo and redo steps exist, which sets the two recall
    // buttons.
    @Override
    public void handEvent(BaseEvent event) {
        super.handEvent(event);
        if (event instanceof ResetViewRefreshEvent) {
            updateNavButtons(((ResetViewRefreshEvent) event).isHasPre(), ((ResetViewRefreshEvent) event).isHasNext());
        }
    }

    // One row of the list, with times in seconds. startTime and endTime are shown and get shifted
    // after deletions. cacheStartTime and cacheEndTime start equal to them, move during gap
    // merging, and are the bounds splitAssetsByRemoved cuts by.
    public static class QuickShearSegment {
        String text;
        double startTime = 0, endTime = 0;
        double cacheStartTime = 0, cacheEndTime = 0;
        SegmentType type = SegmentType.NORMAL;

        /**
         * @param value new end time, also stored as the cached end time
         */
        void setEndCache(double value) {
            this.endTime = value;
            this.cacheEndTime = value;
        }

        /**
         * @param value new start time, also stored as the cached start time
         */
        void setStartCache(double value) {
            this.startTime = value;
            this.cacheStartTime = value;
        }

        /**
         * Both pairs of times start from the recognizer's bounds, and type stays NORMAL until it
         * is set.
         */
        QuickShearSegment(AutoRegBean.TextBean textBean) {
            this.startTime = textBean.startTime;
            this.endTime = textBean.endTime;
            this.cacheStartTime = textBean.startTime;
            this.cacheEndTime = textBean.endTime;
            this.text = textBean.text;
        }

        QuickShearSegment() {
        }

        public void copyTo(QuickShearSegment seg) {
            seg.text = this.text;
            seg.startTime = this.startTime;
            seg.endTime = this.endTime;
            seg.cacheStartTime = this.cacheStartTime;
            seg.cacheEndTime = this.cacheEndTime;
            seg.type = this.type;
        }

        public double getDuration() {
            return endTime - startTime;
        }

        /**
         * Fields are read with an empty string and 0 as defaults; a missing type leaves NORMAL.
         */
        public QuickShearSegment(JsonObject jsonObject) {
            this.text = ModelUtils.getString(jsonObject.get("text"), "");
            this.startTime = ModelUtils.getDouble(jsonObject.get("startTime"), 0);
            this.endTime = ModelUtils.getDouble(jsonObject.get("endTime"), 0);
            this.cacheStartTime = ModelUtils.getDouble(jsonObject.get("cacheStartTime"), 0);
            this.cacheEndTime = ModelUtils.getDouble(jsonObject.get("cacheEndTime"), 0);
            if (jsonObject.has("type")) {
                this.type = SegmentType.fromKey(jsonObject.get("type").getAsString());
            }
        }

        /**
         * Writes the same keys the JsonObject constructor reads, with type stored as its lowercase
         * key.
         */
        public JsonElement toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("startTime", startTime);
            json.addProperty("endTime", endTime);
            json.addProperty("text", text);
            json.addProperty("cacheStartTime", cacheStartTime);
            json.addProperty("cacheEndTime", cacheEndTime);
            json.addProperty("type", type.getKey());
            return json;
        }

        public enum SegmentType {
            NORMAL,
            INVALID,
            EMPTY;

            /**
             * Any key other than the INVALID or EMPTY key maps to NORMAL.
             */
            public static SegmentType fromKey(String key) {
                if (key.equals(INVALID.getKey())) return INVALID;
                if (key.equals(EMPTY.getKey())) return EMPTY;
                return NORMAL;
            }

            public String getKey() {
                switch (this) {
                    case INVALID:
                        return "invalid";
                    case EMPTY:
                        return "empty";
                    default:
                        return "normal";
                }
            }
        }
    }
}
