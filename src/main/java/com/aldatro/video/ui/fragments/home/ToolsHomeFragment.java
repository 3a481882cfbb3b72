/*
 * Drives the tools home page by building two swipeable pagers from lists supplied by VevEditBean:
 * a paged grid of main tools and a strip of top banners. A tool tap becomes a media picker, a
 * permission request or a route navigation. Picker results come back through callbacks that either
 * navigate with the chosen path or keep the selection in a field for a later step, as the GIF
 * export does with selectedMedia and the action sheet. Events from the base fragment refresh the
 * VIP badge or rebuild the main grid. Views are bound in onCreateView and released in
 * onDestroyView.
 */
package com.aldatro.video.ui.fragments.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import app.login.OneClickLoginManager;
import app.editor2.ConvertFileManager;
import app.editor2.ViewUtils;
import puzzle.PuzzleLayouts;
import app.popup.GifTypePopup;
import app.ui.tools.ToolCellAdapter;
import hms.HmsAudioEditor;
import com.alibaba.android.arouter.launcher.ARouter;

import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.adapter.MyViewPagerAdapter;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.RefreshLoginSuccessRelatedViewEvent;
import com.aldatro.video.model.RefreshPaySuccessRelatedViewEvent;
import com.aldatro.video.model.ReloadHomeToolsEvent;
import com.aldatro.video.model.ToolCell;
import com.aldatro.video.model.ToolTopCell;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.ui.edit.puzzle.PuzzleUtils;
import com.aldatro.video.ui.edit.puzzle2.PuzzleLongActivity;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.utils.ScreenUtils;
import com.umeng.analytics.MobclickAgent;
import com.widget.GXViewPagerIndicator;

import log.Logger;

import media.MediaFileUtils;

import picker.CropConfig;

import util.ClickDebounceUtil;
import util.StatusBarUtils;

import display.DensityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint({"NonConstantResourceId"})
public class ToolsHomeFragment extends JFTBaseFragment implements ToolCellAdapter.OnToolClickListener {
  @BindView(R.id.iv_vip)
  ImageView ivVip;
  @BindView(R.id.fl_setting)
  View flSetting;
  @BindView(R.id.fl_start)
  View flStart;
  @BindView(R.id.indicator)
  GXViewPagerIndicator indicator;
  @BindView(R.id.rv_grid)
  ViewPager vpGrid;

  @BindView(R.id.rv_grid_top)
  ViewPager vpGridTop;
  @BindView(R.id.indicator_top)
  GXViewPagerIndicator indicatorTop;

  private Unbinder unbinder;

  // Last tool list shown in the main grid. Because it starts empty, an empty list from VevEditBean
  // on the first build counts as unchanged and leaves vpGrid with no adapter.
  private List<ToolCell> displayedTools = Collections.emptyList();

  // Creates the action sheet before any tool tap can need it, builds both tool pagers, then hides
  // the settings and start views.
  @Override
  public void initData() {
    super.initData();
    HmsAudioEditor.getInstance().initApiKey();
    initActionSheet();
    refreshMainTools();
    refreshTopTools();
    ViewUtils.hide(flSetting);
    ViewUtils.hide(flStart);
  }

  // Set only by the video picker callback and read by exportSelected once the user picks a GIF
  // type, so it refers to the latest video chosen there.
  private LocalMedia selectedMedia;
  private GifTypePopup actionSheet;

  private void initActionSheet() {
    // The popup calls back with the chosen export type, which goes straight to exportSelected.
    actionSheet = new GifTypePopup(getContext(), this::exportSelected);
  }

  private void exportSelected(int type) {
    // Converts the stored video's local path using the chosen type; the cast requires the host to
    // be a JFTBaseActivity.
    ConvertFileManager.getInstance().convertVideo((JFTBaseActivity) getActivity(), selectedMedia.getLocalPath(), type);
  }

  @Override
  public void initViews(View... args) {
    super.initViews(args);
    setStatusBarVisible(false);
    StatusBarUtils.setLightMode(false, getActivity());
  }

  // Rebuilds the main tool pager only when VevEditBean returns a list that differs from the one
  // shown, so repeated reload events with the same tools cost little.
  private void refreshMainTools() {
    List<ToolCell> toolCells = VevEditBean.getInstance().getMainTools(this.getContext());
    if (displayedTools.equals(toolCells)) {
      return;
    }
    displayedTools = toolCells;
    LayoutInflater inflater = LayoutInflater.from(this.getContext());
    List<View> list = new ArrayList<>();
    //设置最多展示行数
    int maxColumnTool = getResources().getInteger(R.integer.HomePageHeaderColumn) * 3;
    //设置显示Viewpager页数
    int toolGroupCount = (int) Math.ceil(toolCells.size() * 1.0 / maxColumnTool);
    // Each page gets the full tool list plus its page index. For example, if HomePageHeaderColumn
    // is 4, a page holds 4 * 3 = 12 tools, and 25 tools give ceil(25 / 12) = 3 pages. The 1.0
    // factor keeps the division in floating point, so the ceiling is not lost to integer
    // truncation.
    for (int i = 0; i < toolGroupCount; i++) {
      GridView gv = (GridView) inflater.inflate(R.layout.item_viewpager, vpGrid, false);
      ToolCellAdapter toolCellAdapter = new ToolCellAdapter(getContext(), toolCells, i, this);
      gv.setAdapter(toolCellAdapter);
      list.add(gv);
    }
    MyViewPagerAdapter mAdapter = new MyViewPagerAdapter(list);
    vpGrid.setAdapter(mAdapter);
    // The pager gets a fixed height of 307 dp, converted to pixels with the current display
    // metrics, plus 10 dp side margins. These params replace whatever layout params the pager had
    // before.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 307, getResources().getDisplayMetrics()));

    int margin = DensityUtils.dpToPx(JFTBaseApplication.instance, 10);
    params.setMargins(margin, 0, margin, 0);
    vpGrid.setLayoutParams(params);

    // The indicator is linked to the pager again each time the adapter is replaced.
    indicator.setUpWidthViewPager(vpGrid);
  }

  // Unlike the main grid, the top pager is rebuilt without comparing lists. Each top cell becomes
  // one page showing its image over its colour, and a tap on any page opens the create-select
  // screen whichever cell it is.
  private void refreshTopTools() {
    List<ToolTopCell> toolTopCells = VevEditBean.getInstance().getMainTopTools(this.getContext());
    LayoutInflater inflater = LayoutInflater.from(this.getContext());
    List<View> list = new ArrayList<>();
    for (ToolTopCell toolCell : toolTopCells) {
      View view = inflater.inflate(R.layout.layout_tools_home_top, vpGridTop, false);
      ImageView imageView = view.findViewById(R.id.iv_content);
      View container = view.findViewById(R.id.v_home_bg);
      imageView.setImageResource(toolCell.resId);
      container.setBackgroundColor(getResources().getColor(toolCell.colorId));
      list.add(view);
      view.setOnClickListener(v -> openCreateSelectFromView(v));
    }
    MyViewPagerAdapter mAdapter = new MyViewPagerAdapter(list);
    vpGridTop.setAdapter(mAdapter);
    // The pager goes back to the first banner after a rebuild.
    vpGridTop.setCurrentItem(0, true);

    indicatorTop.setUpWidthViewPager(vpGridTop);
  }

  @Override
  public View createContentView() {
    // Inflated with no parent, so the layout root's layout params are not applied here.
    return getLayoutInflater().inflate(R.layout.fragment_home_tools, null);
  }

  @Override
  public void onToolClick(View v, ToolCell toolCell) {
    // Quick repeated taps on the same view id are dropped before any statistics are recorded.
    if (ClickDebounceUtil.isFastClick(v.getId())) {
      return;
    }
    // Usage is recorded for each tap that passes the debounce, including tool types the switch
    // ignores.
    VevEditBean.getInstance().statisticsFunc(getContext(), toolCell.type);
    switch (toolCell.type) {
      // segment the person out of a picked image
      case 17:
        // Picks one image; SegmentationResultListener takes over from there and keeps a reference
        // to this fragment for the dialog and the toast.
        ScreenUtils.openSingleImagePickerPermission(getActivity(), 1, new SegmentationResultListener(this));
        break;
      // signature
      case 13:
        ARouter.getInstance().build("/ui/img/SignActivity").navigation();
        break;
      // long picture puzzle
      case 41:
        // Allows up to 9 images, with the original-image option turned off. The paths are placed
        // in PuzzleLongActivity.pendingPaths before navigating, and any exception during that
        // handoff is only logged.
        ScreenUtils.openPickerWithConfigPermission(getActivity(), 9, true, ToolsHomeFragment::disableOriginalImage, new OnResultCallbackListener<LocalMedia>() {
          @Override
          public void onResult(List<LocalMedia> result) {
            try {
              ArrayList<String> photoList = new ArrayList<>();
              for (LocalMedia media : result) {
                photoList.add(media.getLocalPath());
              }
              PuzzleLongActivity.pendingPaths = photoList;
              ARouter.getInstance().build("/ui/func/PuzzleLongActivity").navigation();
            } catch (Exception ex) {
              Logger.error(TAG, ex);
            }
          }

          @Override
          public void onCancel() {

          }
        });
        break;
      // video to GIF
      case 7:
        MobclickAgent.onEventObject(getActivity(), "MAKE_GIF", null);
        ScreenUtils.openVideoPickerNoCompressPermission(getActivity(), 1, new OnResultCallbackListener<LocalMedia>() {
          @Override
          public void onResult(List<LocalMedia> result) {
            // One video is stored for the action sheet, and the GIF type chosen there then
            // triggers exportSelected.
            if (result != null && result.size() > 0) {
              selectedMedia = result.get(0);
              actionSheet.showAtBottom(R.layout.activity_veditor);
            }
          }

          @Override
          public void onCancel() {

          }
        });
        break;
      // extract frames from a video
      case 12:
        pickVideoAndNavigate("/ui/other/ExtractImgActivity", 1);
        break;
      // image puzzle
      case 36:
        // The image puzzle editor is opened through checkPermissions with the storage and media
        // permissions listed, not called directly.
        checkPermissions("该功能需要打开用户存储权限用于存储结果数据，永久拒绝需要手动开启！", this::openPuzzleImage,
          "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_MEDIA_IMAGES",
          "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO");
        break;
      default:
        break;
    }
  }

  // Used as the picker configuration hook for the long puzzle so the original-image option is
  // disabled.
  private static void disableOriginalImage(CropConfig config) {
    config.setOriginalEnabled(false);
  }

  // Adapts a View click listener to openCreateSelect, ignoring which view was tapped.
  private static void openCreateSelectFromView(View v) {
    openCreateSelect();
  }

  // Builds a composition from layout (1, 1) of PuzzleLayouts and passes only its editor directory
  // to the puzzle screen as type_template_file.
  private void openPuzzleImage() {
    MediaAssetsComposition mediaAssetsComposition = PuzzleUtils.createComposition((JFTBaseActivity) getActivity(), PuzzleLayouts.getInstance().getLayout(1, 1));
    ARouter.getInstance().build("/ui/edit/ActivityPuzzleImg").withString("type_template_file", mediaAssetsComposition.editorDirectory).navigation();
  }

  // Shared by the tools that need one video: the first picked item's local path goes to the given
  // route as videoUrl. A null or empty result, or a cancel, does nothing.
  private void pickVideoAndNavigate(final String page, final int maxSelectNum) {
    ScreenUtils.openVideoPickerPermission(getActivity(), maxSelectNum, new OnResultCallbackListener<LocalMedia>() {
      @Override
      public void onResult(List<LocalMedia> result) {
        if (result != null) {
          if (result.size() > 0) {
            String path = result.get(0).getLocalPath();
            ARouter.getInstance().build(page).withString("videoUrl", path).navigation();
          }
        }
      }

      @Override
      public void onCancel() {
      }
    });
  }


  // Requests user token info only when the user is both logged in and a VIP; otherwise it returns
  // without doing anything.
  private void showPayIfNeeded() {
    if (!userManager.isLogin()) return;
    if (!userManager.isVip()) return;
    OneClickLoginManager.getInstance().requestUserTokenInfo((JFTBaseActivity) getActivity());
  }


  // A payment event updates the VIP badge and may request token info, and a login event updates
  // the badge only. A reload event rebuilds the main tools, which is skipped when the list is
  // unchanged.
  @Override
  public void handEvent(BaseEvent baseEvent) {
    super.handEvent(baseEvent);
    if (baseEvent instanceof RefreshPaySuccessRelatedViewEvent) {
      ivVip.setVisibility(userManager.isVip() ? View.GONE : View.VISIBLE);
      showPayIfNeeded();
    } else if (baseEvent instanceof RefreshLoginSuccessRelatedViewEvent) {
      ivVip.setVisibility(userManager.isVip() ? View.GONE : View.VISIBLE);
    } else if (baseEvent instanceof ReloadHomeToolsEvent) {
      refreshMainTools();
    }
  }

  // The audio editor opens only when both the request code and the result code match and data is
  // non-null, using the FileInfo serialized under audioInfo.
  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 10012) {
      if (resultCode == 1008) {
        if (data != null) {
          MediaFileUtils.FileInfo fileInfo = (MediaFileUtils.FileInfo) data.getSerializableExtra("audioInfo");
          HmsAudioEditor.getInstance().openEditorWithFile(getContext(), fileInfo);
        }
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    // Binding happens after the base class has created the view, and the Unbinder is kept for
    // onDestroyView.
    unbinder = ButterKnife.bind(this, view);
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Releases the bound views when the view goes away; the binding throws if unbind runs a second
    // time.
    unbinder.unbind();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The badge is refreshed on every resume, so a VIP status change made on another screen shows
    // when the user returns.
    ivVip.setVisibility(userManager.isVip() ? View.GONE : View.VISIBLE);
  }


  @Override
  @OnClick
  public void onViewClick(View view) {
    // Runs the base class's click handling first, then routes by view id; any id other than the
    // two handled here falls through silently.
    super.onViewClick(view);
    switch (view.getId()) {
      case R.id.fl_setting:
        ARouter.getInstance().build("/ui/other/SettingActivity").navigation();
        break;
      case R.id.fl_start:
        // Start opens the create-select screen through the same permission request that the image
        // puzzle uses.
        checkPermissions("该功能需要打开用户存储权限用于存储结果数据，永久拒绝需要手动开启！", ToolsHomeFragment::openCreateSelect,
          "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_MEDIA_IMAGES",
          "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO");
        break;
    }
  }

  private static void openCreateSelect() {
    ARouter.getInstance().build("/ui/tools/CreateSelectActivity").navigation();
  }

}
