/*
 * Builds a ToolsTemplateComposition from a template folder on a background executor, appends media
 * files passed as route extras or picked later, and shows the result in a ToolsEditView. A
 * horizontal function list toggles one of three sub-panels, and choosing type 1 also opens the
 * photo-select route, whose result returns through onActivityResult. The composition is shared
 * between the executor thread and the main thread. Main-thread code touches it only after
 * handler.post has run setupToolsEditView. Paths picked before then wait in pendingFilePaths and
 * are drained there.
 */
package com.aldatro.video.ui.editor.tools;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import display.DensityUtils;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.tools.ScreenUtils;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.model.VevEditorBean;
import com.aldatro.video.ui.editor.tools.widget.ToolsEditView;
import com.aldatro.video.ui.picselect.CustomTranslationActivity;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.ToolsTemplateComposition;

import app.editor2.TimeRangeUtil;

import java.util.ArrayList;
import java.util.List;

import util.StatusBarUtils;
import util.StoragePaths;

import media.MediaFileUtils;

/**
 * Opened by this route path. ARouter.inject in onCreate fills templateFolder and editFilePaths from
 * the extras "type_emo_template_folder" and "type_emo_edit_file".
 */
@Route(path = "/ui/tools/activity_create_emo")
public class ToolsEmoCreateActivity extends JFTBaseActivity {
    @BindView(R.id.fl_back)
    ViewGroup flBack;
    @BindView(R.id.fl_pre)
    ViewGroup flPre;
    @BindView(R.id.fl_next)
    ViewGroup flNext;
    @BindView(R.id.fl_sure)
    ViewGroup flSure;
    @BindView(R.id.mask_bg)
    View maskBg;
    @BindView(R.id.fl_edit_parent)
    FrameLayout flEditParent;
    @BindView(R.id.toolsEditView)
    ToolsEditView toolsEditView;
    @BindView(R.id.rv_funcs)
    RecyclerView rvFuncs;
    @BindView(R.id.ll_img_sub_funcs)
    ViewGroup llImgSubFuncs;
    @BindView(R.id.ll_matting_sub_funcs)
    ViewGroup llMattingSubFuncs;
    @BindView(R.id.ll_text_sub_funcs)
    ViewGroup llTextSubFuncs;



    /**
     * Assigned on the executor thread by loadComposition and null until then, so main-thread code
     * reads it only once compositionReady is true.
     */
    private ToolsTemplateComposition composition;
    @Autowired(name = "type_emo_template_folder")
    public String templateFolder;
    @Autowired(name = "type_emo_edit_file")
    public ArrayList<String> editFilePaths;
    private RecyclerAdapter<VevEditorBean> funcAdapter;
    // Set on the main thread once loadComposition has finished; files picked before then wait here.
    private boolean compositionReady;
    /**
     * Picker results that arrived before compositionReady; appendPendingFiles moves them into the
     * composition.
     */
    private final ArrayList<String> pendingFilePaths = new ArrayList<>();

    /**
     * Appends each queued path as a MediaAsset with its default time range and the composition's
     * editor directory. Unlike loadComposition, it applies no translation settings. Clearing the
     * list afterwards means each path is added once.
     */
    private void appendPendingFiles() {
        List<MediaAsset> trackAssets = composition.getAssets();
        for (String editFile : pendingFilePaths) {
            MediaAsset asset = new MediaAsset(editFile, TimeRangeUtil.defaultTimeRange(editFile), composition.editorDirectory);
            asset.setOriginPath(editFile);
            trackAssets.add(asset);
        }
        pendingFilePaths.clear();
    }

    @Override
    public void initLoading() {
        super.initLoading();
        // Screen width minus a 30 dp margin; if dpToPx returns 90 on a 1080-pixel-wide screen, the
        // mask is 990 by 990.
        int screenWidth = ScreenUtils.getScreenWidth(this) - DensityUtils.dpToPx(this, 30.0f);
        ViewGroup.LayoutParams layoutParams = maskBg.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = screenWidth;
        maskBg.setLayoutParams(layoutParams);
        // Loading starts after the mask is sized, and the composition reaches the view later
        // through setupToolsEditView.
        prepareTemplateInBackground();
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(false, this);
        initFuncList();
    }

    private void initFuncList() {
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvFuncs.setLayoutManager(manager);
        // Rows come from VevEditBean.getToolsCell; selectedPosition is -1 while no row is
        // selected.
        funcAdapter = new RecyclerAdapter<VevEditorBean>(this, VevEditBean.getInstance().getToolsCell(this), new int[]{R.layout.layout_tools_func_item}) {
            private int selectedPosition = -1;

            private void onFuncClick(ViewHolder holder, VevEditorBean bean, View view) {
                // Tapping the selected row again clears the selection and passes -1, which hides
                // every sub-panel; tapping another row selects it and shows its type's panel.
                if (selectedPosition == holder.getPosition()) {
                    selectedPosition = -1;
                    updateSubFuncs(-1);
                } else {
                    selectedPosition = holder.getPosition();
                    updateSubFuncs(bean.getType());
                }
                // Rebinds every row so convert refreshes each row's selected state, clearing the
                // previous highlight.
                notifyDataSetChanged();
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void convert(ViewHolder holder, VevEditorBean bean) {
                holder.setImageResource(R.id.iv_icon, bean.getResId());
                holder.setText(R.id.tv_name, bean.getName());
                holder.getView(R.id.ll_parent).setSelected(selectedPosition == holder.getPosition());
                // Reset on each bind, so the listener always captures the holder and bean
                // currently shown.
                holder.getItemView().setOnClickListener(v -> onFuncClick(holder, bean, v));
            }
        };
        rvFuncs.setAdapter(funcAdapter);
    }

    // 1 = image, 2 = matting, 3 = text
    private void updateSubFuncs(int type) {
        // A type outside 1 to 3, such as the -1 from a deselect, hides all three panels.
        llImgSubFuncs.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        llMattingSubFuncs.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
        llTextSubFuncs.setVisibility(type == 3 ? View.VISIBLE : View.GONE);
        if (type == 1) {
            // The picked files come back in onActivityResult under request code 10091.
            ARouter.getInstance().build("/ui/tools/activity_tools_select_photo").navigation(this, 10091);
        }
    }

    private void setupToolsEditView() {
        // Set and drained before the view receives the composition, so queued picks are included
        // when it is first shown.
        compositionReady = true;
        appendPendingFiles();
        toolsEditView.getViewTreeObserver().addOnGlobalLayoutListener(

                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removes itself so setComposition runs once, on the next layout pass; the
                        // requestLayout below asks for that pass.
                        toolsEditView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        toolsEditView.setComposition(composition);
                    }
                });
        toolsEditView.setCallback(new ToolsEditView.SelectListener() {
            @Override
            public void onSelect(Object o) {

            }
        });
        toolsEditView.requestLayout();
    }

    /**
     * Hands loadComposition to getExecutor().execute. Results return to the view only through
     * handler.post at the end of loadComposition.
     */
    private void prepareTemplateInBackground() {
        JFTBaseApplication.instance.getExecutor().execute(this::loadComposition);
    }

    private void loadComposition() {
        // From here on the field holds the folder returned by ensureTempDir.
        templateFolder = MediaFileUtils.ensureTempDir(templateFolder);
        composition = new ToolsTemplateComposition(templateFolder);
        // A non-positive factor falls back to 1.0; for example, 0 gives a scale of 1.0 and 2.5
        // stays 2.5.
        StoragePaths.scale = composition.pixelPerMicrosecondFactor <= 0.0f ? 1.0f : composition.pixelPerMicrosecondFactor;
        // Checked before the passed files are added, so the ratio below is recomputed only when
        // the template itself had no assets.
        boolean isEmpty = composition.getAssets().isEmpty();
        if (editFilePaths != null && editFilePaths.size() > 0) {
            List<MediaAsset> assets = new ArrayList<>();
            List<MediaAsset> trackAssets = composition.getAssets();
            CustomTranslationActivity.TransSetting transSetting = CustomTranslationActivity.loadTransSetting();
            for (String editFile : editFilePaths) {
                // Each path goes into the composition's track and also into assets, so
                // applyTranslations sees only the newly added ones.
                MediaAsset asset = new MediaAsset(editFile, TimeRangeUtil.defaultTimeRange(editFile), composition.editorDirectory);
                asset.setOriginPath(editFile);
                trackAssets.add(asset);
                assets.add(asset);
                if (transSetting != null) {
                    // When a setting exists, image assets take intensity as their duration; zero
                    // or negative intensity keeps the default range.
                    if (asset.getMediaType() == MediaAsset.MediaType.IMAGE && transSetting.intensity > 0.0f) {
                        asset.getRange().setDuration(transSetting.intensity);
                    }
                }
            }
            if (transSetting != null) {
                CustomTranslationActivity.applyTranslations(assets);
            }
        }
        // Replaced by an empty list once its paths are in the composition.
        editFilePaths = new ArrayList<>();
        if (isEmpty && !composition.getAssets().isEmpty()) {
            // The float cast avoids integer division; a first asset of 1080 by 1920 gives 0.5625
            // rather than 0.
            composition.customRatio = (float) composition.getAssets().get(0).getDimension().getWidth() / composition.getAssets().get(0).getDimension().getHeight();
        }
        // Records whichever ratio is in effect, either the template's own or the one just
        // computed.
        composition.setOriginCustomRatio(composition.customRatio);
        // Everything above runs on the executor thread; the view is set up only after this post
        // runs on the handler's thread.
        handler.post(this::setupToolsEditView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_emo_edit);
        // Binding needs the content view to exist, so setContentView comes first; inject then
        // fills the two route fields.
        ButterKnife.bind(this);
        ARouter.getInstance().inject(this);
    }

    @OnClick({R.id.fl_back, R.id.fl_pre, R.id.fl_next, R.id.fl_sure})
    @Override
    public void onViewClick(View v) {
        super.onViewClick(v);
        // Only fl_back is handled here; fl_pre, fl_next and fl_sure reach only super.onViewClick.
        if (v.getId() == R.id.fl_back) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must equal 10091; any other pair, or null data, is ignored.
        if (requestCode == 10091
                && resultCode == 10091) {
            if (data != null) {
                ArrayList<String> files = data.getStringArrayListExtra("filePaths");
                if (!compositionReady) {
                    // Loading has not finished, so the files are queued for setupToolsEditView to
                    // append.
                    pendingFilePaths.addAll(files);
                    return;
                }
                List<MediaAsset> trackAssets = composition.getAssets();
                for (String editFile : files) {
                    MediaAsset asset = new MediaAsset(editFile, TimeRangeUtil.defaultTimeRange(editFile), composition.editorDirectory);
                    asset.setOriginPath(editFile);
                    trackAssets.add(asset);
                    // Called inside the loop, so the view gets the composition again after each
                    // added file.
                    toolsEditView.setComposition(composition);
                }
            }
        }
    }
}
