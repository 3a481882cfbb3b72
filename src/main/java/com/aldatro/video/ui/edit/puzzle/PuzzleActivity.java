/*
 * Runs the puzzle-layout video editor screen, with a preview, a timeline, a horizontal tool menu
 * and a cell grid. Loading starts at the end of initLoading: prepareComposition runs on the app
 * executor, builds the composition from templateFile and appends any pendingAssetPaths. It then
 * posts keyframe conversion to the handler, whose completion installs a one-shot layout listener.
 * That listener creates the TimelineEditorPresenter in editor once rlVideo has a size, so editor
 * is null until then and most callbacks check it first. Bus events arrive in handEvent and update
 * selection, time labels, player mode and the export label, using the shared fields mediaAssets,
 * editor, dragSuppressed and touchAllowed.
 */
package com.aldatro.video.ui.edit.puzzle;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Size;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.ExportVipCheckEvent;
import com.aldatro.video.model.ItemViewLayoutChangeEvent;
import com.aldatro.video.model.KeyBoardEvent;
import com.aldatro.video.model.ParamsSettingBean;
import com.aldatro.video.model.PauseEvent;
import com.aldatro.video.model.RefreshMainViewEvent;
import com.aldatro.video.model.RefreshRectPositionEvent;
import com.aldatro.video.model.RefreshTimeEvent;
import com.aldatro.video.model.ResetCompositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.StartEvent;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.model.VevEditorBean;
import com.aldatro.video.ui.edit.data.GBData;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.edit.timeline.TimelineItemView;
import com.aldatro.video.ui.edit.view.ObservableScrollView;
import com.aldatro.video.ui.edit.view.ResolutionView;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.edit.view.VideoThumbnailLoader;
import com.aldatro.video.ui.edit.view.VipTipView;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.Puzzle;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.utils.ScreenUtils;
import com.meicam.sdk.NvsStreamingContext;

import display.DensityUtils;

import editor.EditorContext;

import app.effect.PagEglRenderer;

import app.file.FileUtil;

import util.ClickDebounceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import log.Logger;

import media.MediaFileUtils;

import music.MusicLinkHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import playback.PlaybackListener;

import app.puzzle.TimelineEditorPresenter;

import app.editor2.CompositionHistory;
import app.editor2.EditorCleaner;
import app.editor2.KeyframeConvertManager;
import app.editor2.TimeRangeUtil;
import app.editor2.ViewUtils;

import com.alibaba.android.arouter.launcher.ARouter;

import util.KeyboardUtils;
import util.StatusBarUtils;
import util.StoragePaths;
import util.TimeFormatUtils;
import util.UserSession;

@SuppressLint("NonConstantResourceId")
@Route(path = "/ui/edit/ActivityPuzzle")
public class PuzzleActivity extends BasePuzzleActivity<TimelineEditorPresenter> {

    /**
     * Static hand-off of file paths to append as new assets. prepareComposition reads it once and
     * then always replaces it with an empty list, so paths set before a launch feed only the next
     * composition built.
     */
    public static ArrayList<String> pendingAssetPaths;

    @Autowired(name = "type_radio")
    public String typeRadio;

    /**
     * Template path from the type_template_file extra. prepareComposition overwrites it with the
     * result of MediaFileUtils.ensureTempDir before building the composition from it.
     */
    @Autowired(name = "type_template_file")
    public String templateFile = "";

    @BindView(R.id.banner_container)
    FrameLayout bannerContainer;
    
    @BindView(R.id.iv_close)
    ImageView ivClose;
    
    @BindView(R.id.rl_edit_parent)
    RelativeLayout rlEditParent;
    
    @BindView(R.id.iv_video_play)
    ImageView ivVideoPlay;
    
    @BindView(R.id.mTimeLineEditorLayout)
    TimelineEditorLayout mTimeLineEditorLayout;
    
    /**
     * Taken from mTimeLineEditorLayout in initViews. initLoading, initTimelineCallbacks,
     * setCanScrollTimeline and updateItemWidth dereference it without a null check, so initViews
     * must have run before them.
     */
    private TimelineItemView timelineItemView;
    
    @BindView(R.id.rl_item_view)
    RelativeLayout rlItemView;
    
    @BindView(R.id.menuView)
    RecyclerView menuRV;
    
    @BindView(R.id.ll_resolution)
    LinearLayout llResolution;
    
    @BindView(R.id.rl_main_video)
    RelativeLayout rlMainVideo;
    
    @BindView(R.id.tv_current_time)
    TextView tvCurrentTime;

    @BindView(R.id.tv_current_total)
    TextView tvCurrentTotal;

    @BindView(R.id.btn_output)
    TextView btnOutput;
    
    @BindView(R.id.vipTipsView)
    VipTipView vipTipsView;
    
    @BindView(R.id.layout_sort)
    ViewGroup layoutSort;
    
    @BindView(R.id.iv_order)
    ImageView ivOrder;
    
    @BindView(R.id.mPreviewView)
    View mPreviewView;
    
    @BindView(R.id.rl_video)
    RelativeLayout rlVideo;
    
    @BindView(R.id.tv_resolution)
    TextView tvResolution;

    @BindView(R.id.iv_resolution)
    ImageView ivResolution;
    
    @BindView(R.id.v_resolution)
    ResolutionView vResolution;

    /**
     * Built in initMenuList. Item enabled state depends on the current selection, so the adapter
     * is rebound after each SelectedAsset event and again once the editor exists.
     */
    private RecyclerAdapter<VevEditorBean> menuAdapter;

    /**
     * Menu item type to open once the editor exists. Only values above zero reach
     * editor.onMenuItemSelected, so the -1 default opens nothing.
     */
    @Autowired(name = "tools_init_selected")
    public int initialTool = -1;

    /**
     * While true, touch-up on the main video area does not re-show the drag layer, and
     * updateDragLayerVisibility returns at once. Every SelectedAsset event resets it to false.
     */
    private boolean dragSuppressed = false;
    /**
     * Mirrors KeyBoardEvent.keyBoardNeedHide. While it is false, isTouchOutsideEditText answers
     * false without asking the base class.
     */
    private boolean touchAllowed = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initLoading() {
        super.initLoading();
        // The banner is loaded and then hidden right away. onLoginSuccess and onPaySuccessRefresh
        // only ever hide it further.
        loadBannerAd(bannerContainer, getResources().getString(R.string.tt_ad_codeId_editor_banner), 300, 45);
        hideAd(bannerContainer);

        // Sets the history type before any composition is registered with CompositionHistory in
        // initGlobalLayout.
        CompositionHistory.Companion.setCurrentType(2);

        ivClose.setOnClickListener(v -> onCloseClick(v));
        initTimelineCallbacks();
        initMenuList();
		
        View icScrollView = timelineItemView.getScrollView();
        if(icScrollView != null) {
       	 // Treats a touch on the item view's scroll view as a tap when horizontal travel stays
       	 // within 10 px. On a tap while a menu item is selected, it clears the selection and steps
       	 // the menu back. It returns false, so the scroll view still scrolls normally.
       	 icScrollView.setOnTouchListener(new View.OnTouchListener() {
       		 
       		 private boolean isMove = false;
       		 private float downX = 0.0f;
       		 
       		 @Override
       		 public boolean onTouch(View v, MotionEvent event) {
       			 switch (event.getAction()) {
       			 case MotionEvent.ACTION_DOWN: {
							isMove = false;
							downX = event.getRawX();
       			 	}
       			 break;
       			 case MotionEvent.ACTION_MOVE: {
							// Raw screen X is used, so the threshold is not skewed by content
							// scrolling under the finger. For example, a down at 100 and a move to
							// 108 stay a tap, while a move to 112 marks a drag.
							if(Math.abs(event.getRawX() - downX) > 10) {
								 isMove = true;
							}
       				break;
       			 }
	       		 case MotionEvent.ACTION_UP: {
                         // Runs on every release, tap or drag, so timeline scrolling is always
                         // switched back on after a gesture.
                         setCanScrollTimeline(true);
	       			      if(!isMove) {
	       			    	   if (EditMenuManager.getInstance().isCurrentSelected()) {
		       			    	   // The empty selection comes back through handEvent, which hides
		       			    	   // the drag layer, shows the sort layout and refreshes the time
		       			    	   // labels.
		       			    	   getBusRegistrar().post(SelectedAsset.createEmpty());
                                   EditMenuManager.getInstance().goBack();
	       			    	   }
	       			      }
	       			 }
	       			 break;
       			 default:
       				 break;
       			 }
       			return false;
       		} 
       	 });
        }
        
        ObservableScrollView observableScrollView = timelineItemView.getObservableScrollView();
		if (observableScrollView != null) {
			// Links this scroller to the editor layout. initTimelineCallbacks links the other
			// direction, so each follows the other.
			observableScrollView.setSecondScrollView(mTimeLineEditorLayout);
			observableScrollView.setCanScroll(true);
			observableScrollView.setScrollViewListener((scrollView, x, y, oldx, oldy) -> {
				// A user drag while paused sets the editor flag and shows the play icon. During
				// playback this part does nothing.
				if (mTimeLineEditorLayout != null && editor != null && scrollView.isTouchMoving() && !editor.isPlaying()) {
					editor.setEditorFlag(true);
					if (ivVideoPlay != null) {
						ivVideoPlay.setImageResource(R.drawable.icon_video_play);
					}
				}
				// Copies x onto the editor layout only when that layout is not itself scrolling or
				// jumping, so the two linked views do not keep driving each other. Otherwise only
				// the selected-asset overlay is refreshed.
				if (mTimeLineEditorLayout != null && !mTimeLineEditorLayout.isScrolling()
						&& !mTimeLineEditorLayout.isJumpTo()) {
					mTimeLineEditorLayout.scrollTo(x, 0);
				} else {
					refreshSelectedAsset();
				}
			});
		}
        
        // Claims every touch on the main video area. On release or cancel, it re-shows the drag
        // layer when an asset is selected, drag is not suppressed and no mask rect view is
        // present.
        rlMainVideo.setOnTouchListener((v, event) -> {
            try {
                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (editor != null) {
                        if(!dragSuppressed) {
                            if (editor.getSelectedAsset() != null) {
                                if (findViewById(R.id.id_mask_rect) == null) {
                                    rlDragParent.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logException(tag, e);
            }
            // Returning true claims ACTION_DOWN, which Android requires before it sends the later
            // UP and CANCEL events to this listener.
            return true;
        });
        
        // Loading starts only after all the listeners above are attached. editor stays null until
        // initGlobalLayout's layout pass creates it.
        loadEditorAsync();
    }
    
    /**
     * Called from the playback listener when playback pauses or ends. showPauseIcon is its
     * counterpart when playback starts.
     */
    public void showPlayIcon() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_play);
    }

    public void showPauseIcon() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_pause);
    }
    
    @Override
    public void initViews(View... views) {
    	super.initViews(views);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(false, this);
        timelineItemView = mTimeLineEditorLayout.getTimelineItemView();
        mPreviewView.setOnClickListener(v -> onPreviewClick(v));
        
        liveWindow.setOpaque(false);
        dragLayout.setCanMove(false);

        JFTBaseApplication.instance.getStorage().prepareResources(this, null);

        setupTouchListeners(rlVideo);
        
        //初始化分辨率
        String resolutionContent = "1080P";
        ParamsSettingBean paramsSettingBean = UserSession.getInstance().getParams();
        if (paramsSettingBean != null) {
            int resolution = paramsSettingBean.compileVideoRes;
            switch (resolution) {
                case 960:
                    resolutionContent = "480P";
                    break;
                case 1280:
                    resolutionContent = "720P";
                    break;
                case 1920:
                    resolutionContent = "1080P";
                    break;
                case 4096:
                    resolutionContent = "2k/4k";
                    break;
            }
        }
        if (tvResolution != null) {
            tvResolution.setText(resolutionContent);
        }

        // Keeps the resolution label and arrow icon in step with the panel. An FPS change is
        // written to mediaAssets and item views are redrawn, each only if it exists yet.
        vResolution.setISelectedCallback(new ResolutionView.PanelCallback() {
            @Override
            public void onResolutionChanged(String resolution) {
                if (tvResolution != null) {
                    tvResolution.setText(resolution);
                }
            }

            @Override
            public void onFpsChanged(int fps) {
                if (mediaAssets != null) {
                    mediaAssets.setCompileFPS(fps);
                }
                if (editor != null) {
                    editor.refreshItemViews();
                }
            }

            @Override
            public void hide() {
                // 隐藏分辨率面板时的处理
                if (ivResolution != null) {
                    ivResolution.setImageResource(R.drawable.picture_icon_arrow_down);
                }
            }

            @Override
            public void show() {
                // 显示分辨率面板时的处理
                if (ivResolution != null) {
                    ivResolution.setImageResource(R.drawable.picture_icon_arrow_up);
                }
            }
        });
    }

    /**
     * Does nothing when the item view has no observable scroll view. The ACTION_UP branch in
     * initLoading calls it with true after every gesture.
     */
    public void setCanScrollTimeline(boolean scroll) {
        if(timelineItemView.getObservableScrollView() != null) {
            timelineItemView.getObservableScrollView().setCanScroll(scroll);
        }
    }
    
    @Override
    public boolean isTouchOutsideEditText(View v, MotionEvent event) {
		// While touchAllowed is false, no touch counts as outside an edit text, whatever the base
		// class would decide.
		if(!touchAllowed) {
			return false;
		}
    	return super.isTouchOutsideEditText(v, event);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	return super.dispatchTouchEvent(ev);
    }
    
    @SuppressLint("NotifyDataSetChanged")
	@Override
	public void handEvent(BaseEvent event) {
		super.handEvent(event);
        try {
			if (event instanceof SelectedAsset) {
                // Each new selection clears drag suppression before layer visibility is decided
                // below.
                dragSuppressed = false;
                editor.getEditorContext().setSelectedAsset((SelectedAsset) event);
                MediaAsset mediaAsset = ((SelectedAsset) event).selectedMediaAsset;
                // Only an asset that has a video clip on the timeline takes the drag branch. A
                // null asset, or one without a clip, is handled like no selection.
                if (mediaAsset != null && editor.getTimelineController().getVideoClip(mediaAsset) != null) {
                    rlDragParent.setVisibility(View.VISIBLE);
                    layoutSort.setVisibility(View.GONE);
                    refreshDragLayer(mediaAsset);
                    editor.refreshItemViews();
                    // With a nonzero saved play order, that order is stored as the player mode and
                    // mode 0 is applied while an asset is selected. The else branch re-applies
                    // getPlayerMode() only when it differs from the saved play order.
                    if(mediaAssets.getPuzzle().getPlayOrder() != 0) {
                        editor.setPlayerMode(mediaAssets.getPuzzle().getPlayOrder());
                        editor.applyPlayerMode(0);
                    }
                    editor.getTimelineController().seekToAsset(mediaAsset);
                } else {
                    rlDragParent.setVisibility(View.INVISIBLE);
                    layoutSort.setVisibility(View.VISIBLE);
                    // Every time label in this class divides the raw value by 1000 before
                    // formatting.
                    tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(editor.getCurrentTime()/1000));
                    tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(editor.getTimeline().getDuration()/1000));
                    if(editor.getPlayerMode() != mediaAssets.getPuzzle().getPlayOrder()) {
                        editor.applyPlayerMode(editor.getPlayerMode());
                    }
                    editor.getTimelineController().refreshTimeline();

                }
                // checkMenuItemEnabled depends on the selection, so every menu item is rebound.
                if(menuAdapter != null) {
                    menuAdapter.notifyDataSetChanged();
                }
                // Recomputes cell highlights against the selection just stored in the editor
                // context.
                refreshPuzzleCells();
			} else if(event instanceof RefreshTimeEvent) {
                RefreshTimeEvent timeEvent = (RefreshTimeEvent) event;
                tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(timeEvent.currentTime/1000));
                tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(timeEvent.duration/1000));
            } else if (event instanceof StartEvent) {
				if (editor != null) {
					editor.resumePlayback();
				}
			} else if (event instanceof PauseEvent) {
				if (editor != null) {
					editor.pausePlaybackIfPlaying();
				}
			} else if (event instanceof ResetCompositionEvent) {
				// A reset without a composition leaves mediaAssets unchanged. Only the field is
				// swapped here, and no editor is rebuilt.
				ResetCompositionEvent resetEvent = (ResetCompositionEvent) event;
				if (resetEvent.getComposition() != null) {
					mediaAssets = resetEvent.getComposition();
				}
			} else if (event instanceof ItemViewLayoutChangeEvent) {
				updateItemWidth();
			} else if (event instanceof ExportVipCheckEvent) {
				// Shows the VIP export label only when the composition needs VIP and userManager
				// reports a non-VIP user. onOutputClick checks UserSession instead.
				if(mediaAssets != null && mediaAssets.needVip() && !userManager.isVip()) {
					btnOutput.setText("VIP 导出");
				} else {
					btnOutput.setText("导出");
				}
			} else if(event instanceof RefreshMainViewEvent) {
				mTimeLineEditorLayout.showEditTools();
			} else if(event instanceof RefreshRectPositionEvent) {
                // Refreshes the overlay for whichever is selected, checking the asset first and
                // then the text. With neither selected, nothing changes.
                if(editor.getSelectedAsset() != null) {
                    refreshSelectedAsset();
                } else {
                    VideoTextEntity textEntity = editor.getSelectedText();
                    if(textEntity != null) {
                        updateTextDragLayout(textEntity);
                    }
                }

            }
        } catch (Exception e) {
        	Logger.logException(tag, e);
		}
	}
    
    /**
     * EventBus delivers this on the main thread, so touchAllowed is only written there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
	public void handKeyBoardHideEvent(KeyBoardEvent event) {
		 touchAllowed = event.keyBoardNeedHide;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind, which resolves every @BindView field
        // against it.
        setContentView(R.layout.activity_puzzle);
        ButterKnife.bind(this);
        loadRewardVideoIfEnabled(getResources().getString(R.string.tt_ad_codeId_export));
        onInitComplete();

        MusicLinkHelper.registerDialogCleanup(this);
    }

    /**
     * After the base teardown, it clears shared singletons: editor bus listeners, PuzzleUtils
     * state, menu manager, pending keyframe conversions, thumbnail cache, PAG player, streaming
     * context cache, editor cleaner and GBData.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (editor != null) {
            editor.unregisterBusListeners();
        }

        PuzzleUtils.release();
        EditMenuManager.getInstance().reset();
        KeyframeConvertManager.getInstance().cancelAll();
        VideoThumbnailLoader.instance.clearAll();
        PagEglRenderer.getInstance().releasePlayer();
        NvsStreamingContext.getInstance().clearCachedResources(false);
        EditorCleaner.getInstance().cleanUp();
        GBData.release();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// Back is handled on key up and goes to exitEditor. Returning true keeps the base key
    	// handling from also acting on it.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if(event.getAction() == KeyEvent.ACTION_UP) {
				exitEditor();
    			return true;
    		}
    	}
    	return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onLoginSuccess runs on every resume, so a VIP change made while away refreshes the tip
        // and ad views on return.
        if (editor != null) {
            editor.resetEditor();
        }
        onLoginSuccess();
    }
    
    @Override
    protected void onStop() {
        // Stopping pauses playback and grabs a thumbnail. Any failure is logged rather than thrown
        // out of onStop.
        try {
            super.onStop();
            if (editor != null) {
                editor.pausePlaybackIfPlaying();
            }
            grabThumbnail(null);
        } catch (Exception e) {
            Logger.logException(tag, e);
        }
    }
    
    @OnClick
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onViewClick(View v) {
        // Rapid repeat clicks are dropped before any case runs.
        if (ClickDebounceUtil.isFastClick()) return;
        switch (v.getId()) {
            case R.id.btn_output:
                onOutputClick();
                break;
            case R.id.iv_video_play:
                if (editor != null) {
                    editor.togglePlayback();
                }
                break;
            case R.id.ll_play_order:
                // ivOrder's tag holds the current play-order flag as a Boolean. A missing tag or
                // false turns the order on, and true turns it off.
                Object tag = ivOrder.getTag();
                setPlayOrder(tag == null || !(boolean) tag);
                break;
            case R.id.ll_resolution:
                // The panel opens only once the editor and its timeline exist.
                if (vResolution != null && editor != null) {
                    if (editor.getTimeline() != null) {
                        vResolution.togglePanel(editor.getTimeline());
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPaySuccessRefresh() {
        super.onPaySuccessRefresh();
        if (bannerContainer != null) {
            bannerContainer.setVisibility(View.GONE);
        }
        View iv_ad_close = findViewById(R.id.iv_ad_close);
        if (iv_ad_close != null) {
            iv_ad_close.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoginSuccess() {
        super.onLoginSuccess();
        // With a VIP user or no composition yet, the VIP tip, the banner and the ad close button
        // are hidden. Otherwise only the tip changes, shown when the composition needs VIP. The
        // ads are never shown again from here.
        if (UserSession.getInstance().isVip() || mediaAssets == null) {
            vipTipsView.setVisibility(View.GONE);
            if (bannerContainer != null) {
                bannerContainer.setVisibility(View.GONE);
            }
            View iv_ad_close = findViewById(R.id.iv_ad_close);
            if (iv_ad_close != null) {
                iv_ad_close.setVisibility(View.GONE);
            }
        } else {
            if (mediaAssets.needVip()) {
                vipTipsView.setVisibility(View.VISIBLE);
            } else {
                vipTipsView.setVisibility(View.GONE);
            }
        }

        vipTipsView.setCallback(() -> showVipTips());
    }

    /**
     * Opens the purchase screen, passing VipTopTips to showVipPurchase.
     */
    private void showVipTips() {
        showVipPurchase("VipTopTips");
    }

    /**
     * Second half of the two-way scroll link started in initLoading. Scrolling the editor layout
     * drives the item view and the seek logic in onTimelineSeek.
     */
    private void initTimelineCallbacks() {
        ObservableScrollView sv = timelineItemView.getObservableScrollView();
        mTimeLineEditorLayout.setSecondScrollView(sv);
        mTimeLineEditorLayout.addScrollListener((position, scrollX) -> {
            onTimelineSeek(sv, position, scrollX);
        });
        // The gesture detector is created on the first touch. Returning false leaves the layout's
        // own touch handling untouched.
        mTimeLineEditorLayout.addTouchListener(new View.OnTouchListener() {
            GestureDetector detector;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(editor != null) {
                    editor.setEditorFlag(true);
                }
                if(detector == null) {
                    detector = new GestureDetector(PuzzleActivity.this, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            // While a mask rect view is present, taps are swallowed and the
                            // selection stays. Otherwise a tap deselects only when the selected
                            // asset has no video clip on the timeline.
                            if(findViewById(R.id.id_mask_rect) != null) {
                                return true;
                            }
                            MediaAsset mediaAsset = editor != null ? editor.getSelectedAsset() : null;
                            if (mediaAsset != null
                                    && editor.getTimelineController().getVideoClip(mediaAsset) == null) {
                                getBusRegistrar().post(SelectedAsset.createEmpty());
                            }
                            return super.onSingleTapUp(e);
                        }
                    });
                }
                detector.onTouchEvent(event);
                return false;
            }
        });
        mTimeLineEditorLayout.setOnVolumeClick(new TimelineEditorLayout.VolumeClickListener() {
            @Override
            public boolean isMuted() {
                // Reports unmuted before a composition exists.
                return mediaAssets != null ? mediaAssets.isAllMainAssetSilence() : false;
            }

            @Override
            public void toggleVolume() {
                try {
                    if (mediaAssets != null) {
                        // When isAllMainAssetSilence is true, all main assets are unmuted.
                        // Otherwise all are muted, so a mix of muted and unmuted assets ends up
                        // fully muted.
                        boolean silence = mediaAssets.isAllMainAssetSilence();
                        boolean mute = !silence;
                        editor.getTimelineController().setAllMuted(mute);
                    }
                } catch (Exception e) {
                    Logger.logException(tag, e);
                }
            }
        });
        // The tool type is not used. Any tool click just clears the selection through the bus.
        mTimeLineEditorLayout.setOnEditToolClick(type -> {
            onEditToolClick(type);
        });
        mTimeLineEditorLayout.setOnTailViewClick(v -> {
            onTailViewClick(v);
        });
    }

    private void onCloseClick(View v) {
        exitEditor();
    }

    /**
     * Closes the resolution panel first. When the composition needs VIP and UserSession reports a
     * non-VIP user, it shows a toast and the purchase prompt. Otherwise exportVideo runs with the
     * export ad id and hands its path to startExport.
     */
    private void onOutputClick() {
        if (vResolution.getVisibility() == View.VISIBLE) {
            vResolution.setVisibility(View.GONE);
        }
        if (mediaAssets != null && mediaAssets.needVip() && !UserSession.getInstance().isVip()) {
            showToast("您使用了需要VIP才能导出的功能，需要先升级VIP");
            showVipPurchase("视频剪辑导出");
        } else {
            exportVideo(getResources().getString(R.string.tt_ad_codeId_export), this::startExport);
        }
    }

    private void onEditToolClick(int type) {
        getBusRegistrar().post(SelectedAsset.createEmpty());
    }

    private void onTailViewClick(View v) {
        // onActivityResult only defers to the base class, so the result of this request is handled
        // there.
        ARouter.getInstance().build("/ui/edit/TailTemplateActivity").navigation(this, 10084);
    }

    private void startExport(String path) {
        showToast("开始导出");
        if(editor != null) {
            editor.applyCover(path);
        }
    }

    /**
     * Tapping the preview posts a SelectedAsset with no media, which handEvent treats as
     * deselection. It is skipped while a mask rect view is present.
     */
    private void onPreviewClick(View v) {
        if (findViewById(R.id.id_mask_rect) != null) return;
        getBusRegistrar().post(new SelectedAsset((MediaAsset) null));
    }

    /**
     * The item view follows scrollX unless it is scrolling itself. While paused, the position goes
     * to editor.scrollHandlers. While playing, the labels update and the player seeks to the
     * position.
     */
    private void onTimelineSeek(ObservableScrollView sv, long position, int scrollX) {
        refreshSelectedAsset();
        if (editor != null) {
            if (sv != null && !sv.isScrolling()) {
                sv.scrollTo(scrollX, 0);
            }
            if (!editor.isPlaying()) {
                editor.scrollHandlers(position);
            } else {
                tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(position/1000));
                tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(editor.getTimelineDuration()/1000));
                editor.seekTo(position, 0);
            }
        }
    }

    private void initMenuList() {
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        menuRV.setLayoutManager(llm);
        // Entries come from VevEditBean's puzzle list. Each bind recomputes the label colour, icon
        // tint, enabled flag and click handler from the current selection.
        menuAdapter = new RecyclerAdapter<VevEditorBean>(this, VevEditBean.getInstance().getVideoPuzzle(this), new int[] {R.layout.item_action}) {
            @Override
            protected void convert(ViewHolder holder, VevEditorBean menuItem) {
                TextView label = (TextView) holder.getView(R.id.tv_action);
                label.setText(menuItem.getName());
                boolean enabled = checkMenuItemEnabled(menuItem);
                int color = PuzzleActivity.this.getResources().getColor(enabled ? R.color.white : R.color.color_white_60);
                label.setTextColor(color);
                ImageView menuIcon = (ImageView) holder.getView(R.id.iv_action_icon);
                KeyboardUtils.tintImage(PuzzleActivity.this, menuIcon, menuItem.getResId(), !enabled ? R.color.color_white_60 : R.color.white);
                holder.getItemView().setEnabled(enabled);
                holder.getItemView().setOnClickListener(v -> dispatchAction(menuItem, v));
                ViewUtils.addClickEffect(holder.getItemView());
            }

            private void dispatchAction(VevEditorBean menuItem, View v) {
                try {
                    // Any exception from the editor, including when it is not created yet, is
                    // logged by message only.
                    editor.onMenuItemSelected(menuItem.getType());
                } catch (Exception e) {
                    Logger.logError(tag, e.getMessage());
                }
            }
        };
        menuRV.setAdapter(menuAdapter);
    }

    /**
     * Every item is enabled until the editor and its context exist, and whenever an asset is
     * selected. With no selection, types 6, 25 and 74 are disabled and all others stay enabled.
     */
    private boolean checkMenuItemEnabled(VevEditorBean t) {
        if (editor == null) {
            return true;
        }
        EditorContext mediaEditContext = editor.getEditorContext();
        if (mediaEditContext == null) {
            return true;
        }
        if (mediaEditContext.getSelectedAsset() != null) {
            return true;
        }
        final int type = t.getType();
        if (type == 6
                || type == 25
                || type == 74) {
            return false;
        }
        return true;
    }

    /**
     * Creates an empty Puzzle when the composition has none, since the next line and the
     * setPlayOrder call that follows in initGlobalLayout both read it. It returns early when
     * puzzleView is null.
     */
    private void setupPuzzleView() {
        if(puzzleView == null) {
            return;
        }
        puzzleView.setColor(Color.WHITE);
        if(mediaAssets.getPuzzle() == null) {
            mediaAssets.setPuzzle(new Puzzle());
        }
        puzzleView.setRects(mediaAssets.getPuzzle().getTempViewRect());
        puzzleView.setICallback(new PuzzleView.PuzzleViewCallback() {

            @Override
            public void onCellsBuilt(List<PuzzleView.PuzzleCell> puzzleCells) {
                refreshPuzzleCells();
            }

            @Override
            public void onCellsSwapped(PuzzleView.PuzzleCell pressedCell, PuzzleView.PuzzleCell targetCell) {
                // Only a swap that PuzzleUtils reports as done stops playback and refreshes the
                // selection overlay.
                if(PuzzleUtils.swapCells(mediaAssets, pressedCell, targetCell)) {
                    if (editor != null) {
                        editor.stopAndReset();
                        refreshSelectedAsset();
                    }
                }
            }

            @Override
            public void onCellReleased(PuzzleView.PuzzleCell cell) {
                // Releasing a cell opens the media picker, limited to
                // PuzzleUtils.getSelectableCount items. Chosen media replace that cell's content,
                // and then playback stops, cells refresh and the timeline controller releases its
                // editor. Cancel changes nothing.
                ScreenUtils.openAllPickerWithPreviewPermission(PuzzleActivity.this, PuzzleUtils.getSelectableCount(mediaAssets), true,false, new OnResultCallbackListener<LocalMedia>() {

                    @Override
                    public void onResult(List<LocalMedia> result) {
                        try {
                            PuzzleUtils.replaceCellMedia(mediaAssets, result, cell.rect);
                            editor.stopAndReset();
                            refreshPuzzleCells();
                            editor.getTimelineController().releaseEditor();
                        } catch (Exception e) {
                            Logger.logException(tag, e);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }

    /**
     * The tag set here is what the ll_play_order click reads back. true applies player mode 1 and
     * false applies mode 0.
     */
    private void setPlayOrder(boolean positive) {
        ivOrder.setTag(positive);
        ivOrder.setImageResource(positive ? R.drawable.icon_checkbox_selected : R.drawable.icon_checkbox_default);
        if(editor != null) {
            editor.applyPlayerMode(positive ? 1 : 0);
        }
    }

    /**
     * Every cell is reset to visible and unpressed, and fixed cells are hidden. A cell is marked
     * selected only when its layer composition's asset is the editor's selected asset by
     * reference. Cells with no layer composition keep their previous selected flag.
     */
    private void refreshPuzzleCells() {
        List<PuzzleView.PuzzleCell> rects = puzzleView.getDrawRects();
        if (rects == null) return;
        for (PuzzleView.PuzzleCell rect : rects) {
            rect.visible = true;
            rect.pressed = false;
            if(PuzzleUtils.isFixed(rect.rect)) {
                rect.visible = false;
            }
            LayerAssetComposition tapTemplate = PuzzleUtils.findLayerComposition(rect.rect);
            if (tapTemplate == null) {
                continue;
            }
            if (editor != null && editor.getSelectedAsset() == tapTemplate.getAsset()) {
                rect.selected = true;
            } else {
                rect.selected = false;
            }
        }
        // postInvalidate can be called from any thread, unlike invalidate.
        puzzleView.postInvalidate();
    }

    /**
     * Shows the drag layer only while paused and only when the playhead lies inside the selected
     * asset's or text's time range. An effects range is read but never changes visibility. For
     * example, with a range from 2000000 to 5000000 and the playhead at 3000000, start is 2000000
     * and duration is 3000000, so contains is true and the layer shows.
     */
    private void updateDragLayerVisibility() {
        try {
            if (dragSuppressed) {
                return;
            }
            if(!editor.isPaused()) return;
            TimeRange rect = new TimeRange();
            boolean subtitle = false;
            if (editor.getSelectedAsset() != null) {
                rect = editor.getTimelineController().getAssetTimeRange(editor.getSelectedAsset());
            } else if (editor.getSelectedText() != null) {
                rect = editor.getTimelineController().getTextTimeRange(editor.getSelectedText());
            } else if (editor.getEffects() != null) {
                rect = editor.getEffects().getRange();
                subtitle = true;
            }
            long start = rect.getStartTimeL();
            long duration = rect.getEndTimeL() - start;
            long currentPosition = editor.getCurrentTime();
            // A present mask rect view leaves the layer visibility as it is.
            if(findViewById(R.id.id_mask_rect) != null) {
                return;
            }
            boolean dragRect = TimeRange.fromMicrosecond(start, duration)
                    .contains(currentPosition);
            if (!subtitle) {
                if (dragRect) {
                    rlDragParent.setVisibility(View.VISIBLE);
                } else {
                    rlDragParent.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            Logger.logException(tag, e);
        }
    }

    private void updateItemWidth() {
        if(editor != null && editor.getVideoTrack() != null) {
            // The width is the track duration converted to pixels by ScreenUtils.scaleToInt, plus
            // one full screen width.
            int itemWidth = ScreenUtils.scaleToInt(editor.getVideoTrack().getDuration(), this) + DensityUtils.getScreenWidth(this);
            timelineItemView.setItemWidth(itemWidth);
        }
    }

    /**
     * Back and close both end up here and go only through saveDraft.
     */
    private void exitEditor() {
		saveDraft();
    }

    private void onCompositionReady() {
        initGlobalLayout();
        onLoginSuccess();
    }

    /**
     * Runs on the app executor. It builds the composition from the template path and sets
     * StoragePaths.scale from pixelPerMicrosecondFactor. It then appends pending assets with
     * default time ranges and posts conversion to the handler.
     */
    private void prepareComposition() {
        templateFile = MediaFileUtils.ensureTempDir(templateFile);
        mediaAssets = new TemplateMediaAssetsComposition(templateFile);
        PuzzleUtils.initComposition(mediaAssets);
        // A factor of 0 or -2 gives a scale of 1, and a factor of 1.5 gives 1.5.
        float radio = mediaAssets.pixelPerMicrosecondFactor <= 0 ? 1 : mediaAssets.pixelPerMicrosecondFactor;
        StoragePaths.scale = radio;

        // Captured before pending paths are added, so the ratio is derived from the first asset
        // only for a composition that started with no assets.
        boolean needInitCompositionRatio = mediaAssets.getAssets().isEmpty();

        if (pendingAssetPaths != null && pendingAssetPaths.size() > 0) {
            List<MediaAsset> assets = mediaAssets.getAssets();
            for (String path : pendingAssetPaths) {
                MediaAsset asset = new MediaAsset(
                        path,
                        TimeRangeUtil.defaultTimeRange(path),
                        mediaAssets.editorDirectory
                );
                assets.add(asset);
            }
        }

        // Cleared even when nothing was pending, so the same paths are never appended to a later
        // composition.
        pendingAssetPaths = new ArrayList<>();

        if (needInitCompositionRatio && !mediaAssets.getAssets().isEmpty()) {
            // The ratio comes from the first asset's dimensions passed through the quality's
            // applyRatio.
            mediaAssets.customRatio = mediaAssets.quality.applyRatio(mediaAssets.getAssets().get(0).getDimension());
        }
        // The origin ratio is set on every load, whether customRatio was just derived or came from
        // the template.
        mediaAssets.setOriginCustomRatio(mediaAssets.customRatio);


        handler.post(this::convertAssetsThenReady);
    }

    /**
     * onCompositionReady is the completion callback. The layout listener and editor creation wait
     * for conversion to finish.
     */
    private void convertAssetsThenReady() {
        KeyframeConvertManager.getInstance().convertAssets(
                this,
                mediaAssets,
                mediaAssets.getAssets(),
                this::onCompositionReady
        );
    }

    private void loadEditorAsync() {
        JFTBaseApplication.instance.getExecutor().execute(this::prepareComposition);
    }

    /**
     * Defers editor creation until rlVideo has a real size. The listener removes itself on the
     * first layout with positive width and height, so its body runs once, and the requestLayout at
     * the end forces that layout pass.
     */
    public void initGlobalLayout() {
        rlVideo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressLint("NotifyDataSetChanged")
                    @Override
                    public void onGlobalLayout() {
                        if (rlVideo.getHeight() > 0 && rlVideo.getWidth() > 0) {
                            rlVideo.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // The container pairs the full screen width with rlVideo's height. The
                            // render size and the presenter are derived from it.
                            Size containerSize = new Size(
                                    DensityUtils.getScreenWidth(getApplicationContext()),
                                    rlVideo.getHeight()
                            );

                            Size renderSize = mediaAssets.getEditCanvasSize(containerSize.getWidth(), containerSize.getHeight());

                            ViewGroup.LayoutParams params = rlVideo.getLayoutParams();
                            params.width = renderSize.getWidth();
                            params.height = renderSize.getHeight();

                            rlVideo.setLayoutParams(params);

                            // The composition is migrated to the render width in dp before the
                            // presenter is constructed from it.
                            mediaAssets.migrate(DensityUtils.pxToDp(JFTBaseApplication.instance, renderSize.getWidth()));

                            EditorContext aldaTroContext = new EditorContext(PuzzleActivity.this);

                            editor = new TimelineEditorPresenter<>(
                                    aldaTroContext,
                                    liveWindow,
                                    rlVideo,
                                    mTimeLineEditorLayout,
                                    mediaAssets,
                                    containerSize,
                                    renderSize,
                                    new PlaybackListener() {
                                        // Progress and seek callbacks update the same two labels.
                                        // onSeekChanged receives duration before position.
                                        @Override
                                        public void onPlaybackProgress(long position, long duration) {
                                            tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(position / 1000));
                                            tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(duration / 1000));
                                        }

                                        @Override
                                        public void onPlaybackPaused() {
                                            showPlayIcon();
                                        }

                                        @Override
                                        public void onPlaybackStarted() {
                                            showPauseIcon();
                                        }

                                        @Override
                                        public void onSeekChanged(long duration, long position) {
                                            tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(position / 1000));
                                            tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(duration / 1000));
                                        }

                                        @Override
                                        public void onPlaybackEnded() {
                                            showPlayIcon();
                                        }

                                        // A play state change redraws the cell highlights and the
                                        // selection overlay.
                                        @Override
                                        public void onPlayStateChanged() {
                                            refreshPuzzleCells();
                                            refreshSelectedAsset();
                                        }

                                        @Override
                                        public void onRefreshDragLayer() {
                                            updateDragLayerVisibility();
                                        }

                                        @Override
                                        public RelativeLayout getEditParent() {
                                            return rlEditParent;
                                        }
                                    }
                            );
                            EditMenuManager.getInstance().attachComposition(aldaTroContext);
                            editor.setLoopEnabled(false);
                            bindTransformListeners(editor);
                            updateItemWidth();

                            if (vResolution != null) {
                                vResolution.setNvsTimeline(editor.getTimeline());
                            }

                            // Posted now that mediaAssets is in place, so handEvent sets the
                            // export label for this composition.
                            getBusRegistrar().post(new ExportVipCheckEvent());
                            CompositionHistory.Companion.getInstance().setCurrentComposition(mediaAssets);

                            File compositionFile = new File(
                                    FileUtil.joinPaths(mediaAssets.editorDirectory, "composition.json"));
                            // A thumbnail is grabbed only when the editor directory has no
                            // composition.json yet.
                            if (!compositionFile.exists()) {
                                grabThumbnail(null);
                            }
                            //根据开始时选择的工具执行相应的操作
                            if(initialTool > 0) {
                                editor.onMenuItemSelected(initialTool);
                            }
                            mTimeLineEditorLayout.setCompositionType(2);
                            setupPuzzleView();
                            // Restores the checkbox and player mode from the saved play order: 1
                            // checks it, and any other value unchecks it.
                            setPlayOrder(mediaAssets.getPuzzle().getPlayOrder() == 1);
                            if(menuAdapter != null) {
                                menuAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
        rlVideo.requestLayout();
    }
}
