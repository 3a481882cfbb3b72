/*
 * Shows two grids of preset text styles and copies the tapped preset's colors, border, image name
 * and shadow onto caption text. bind must run first: it builds the preset lists, finds the views
 * and wires each grid's adapter. Each grid's click handler clears the selection in both grids,
 * marks the tapped preset and calls applyPredefinedStyle. That method styles every text entity of
 * the attached music when there is one, and otherwise only the selected text. It then pushes the
 * change to the timeline controller and, for single text, also posts an event and notifies the
 * callback. In emphasize mode the second grid is hidden and left empty, and the panel is pinned to
 * the top of its parent.
 */
package app.edit;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.tools.ScreenUtils;
import com.aldatro.video.model.EmphasizeTextEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.VEditorStyleSetPredefinedModel;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.widget.StrokeMoreFunTextView;
import com.aldatro.video.widget.StrokeTextView;

import java.util.ArrayList;
import java.util.List;

import display.DensityUtils;
import editor.EditorContext;
import timeline.EditorListener;
import timeline.TimelinePresenter;
import util.ColorUtils;

/**
 * T is the listener type, so editTarget can be told through onStyleApplied after a preset has been
 * applied to a single selected text.
 */
public class PredefinedStyleHandler<T extends PredefinedStyleHandler.StyleCallback> extends TimelineEditHandler<T> {
    private LinearLayout container;
    private RecyclerView topRecycler;
    private RecyclerAdapter<VEditorStyleSetPredefinedModel> topAdapter;
    /**
     * Backing list for the seven-column grid, built anew in each bind; the isSelect flag of each
     * entry drives the selected state of its cell.
     */
    private List<VEditorStyleSetPredefinedModel> topStyles;
    private RecyclerView moreRecycler;
    private RecyclerAdapter<VEditorStyleSetPredefinedModel> moreAdapter;
    /**
     * Backing list for the five-column grid; in emphasize mode it is an empty list, so clearing
     * its selection does nothing.
     */
    private List<VEditorStyleSetPredefinedModel> moreStyles;
    /**
     * Set by bind; it decides whether the second grid is shown and whether single-text edits
     * update the timeline or only post an EmphasizeTextEvent.
     */
    private boolean emphasizeMode = false;

    /**
     * Told after a preset is applied to a single selected text; it is not called on the
     * attached-music path.
     */
    public interface StyleCallback extends EditorListener {
        void onStyleApplied();
    }

    public PredefinedStyleHandler(EditorContext context, RelativeLayout contentView, TimelinePresenter<T> timelineController) {
        super(context, contentView, timelineController);
        this.roundCorners = false;
    }

    /**
     * Entry point each time the panel opens: it shows the edit view for the asset, then rebuilds
     * both preset lists as new objects, finds the views and wires both grids.
     */
    public void bind(SelectedAsset selectedAsset, boolean emphasizeMode) {
        super.showEditView(selectedAsset);
        this.emphasizeMode = emphasizeMode;
        // The lists are built before the recyclers are set up because setData and the click
        // handlers read them.
        initTopStyles();
        if (!this.emphasizeMode) {
            initMoreStyles();
        } else {
            this.moreStyles = new ArrayList<>();
        }
        this.container = contentView.findViewById(R.id.ll_container);
        this.topRecycler = contentView.findViewById(R.id.recycleView);
        this.moreRecycler = contentView.findViewById(R.id.recycleViewTwo);
        setupTopRecycler();
        setupMoreRecycler();
        // For the emphasize layout, the container's params are cast to FrameLayout params, so its
        // parent must be a FrameLayout. The content view is given new RelativeLayout params that
        // match the parent's width, wrap their height and align to the top.
        if (this.emphasizeMode) {
            this.moreRecycler.setVisibility(View.GONE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
            params.gravity = Gravity.CENTER;
            container.setLayoutParams(params);
            RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            contentView.setLayoutParams(topParams);
        }
    }

    /**
     * There are two targets. With attached music, all of its text entities get the style and the
     * music is pushed back once. Otherwise only the selected text is styled. An empty entity list
     * or a missing selected text returns before anything is reported.
     */
    private void applyPredefinedStyle(VEditorStyleSetPredefinedModel style) {
        MediaAssetsComposition.AttachedMusic attachedMusic = getAttachedMusic();
        if (attachedMusic != null) {
            List<VideoTextEntity> videoTextEntities = attachedMusic.musicText.videoTextEntities;
            if (videoTextEntities.isEmpty()) {
                return;
            }
            reportEdit("预定义");
            for (VideoTextEntity videoTextEntity : videoTextEntities) {
                applyStyleToEntity(videoTextEntity, style);
            }
            // One update covers every entity changed in the loop above.
            this.getTimelineController().updateAttachedMusic(attachedMusic);
        } else {
            VideoTextEntity videoTextEntity = this.getSelectedText();
            if (videoTextEntity == null) {
                return;
            }
            reportEdit("预定义");
            applyStyleToEntity(videoTextEntity, style);
            // Normal mode updates the entity on the timeline and re-posts it as the selected
            // asset; emphasize mode skips the timeline update and only posts an
            // EmphasizeTextEvent.
            if (!this.emphasizeMode) {
                this.getTimelineController().updateTextEntity(videoTextEntity, true);
                this.getEventBus().post(new SelectedAsset(videoTextEntity));
            } else {
                this.getEventBus().post(new EmphasizeTextEvent(videoTextEntity));
            }
            // The callback fires only on the single-text path, after the edit has been applied and
            // posted.
            if (this.editTarget != null) {
                editTarget.onStyleApplied();
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void clearTopSelection() {
        for (VEditorStyleSetPredefinedModel model : topStyles) {
            model.setSelect(false);
        }
        topAdapter.notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void clearMoreSelection() {
        for (VEditorStyleSetPredefinedModel model : moreStyles) {
            model.setSelect(false);
        }
        moreAdapter.notifyDataSetChanged();
    }

    /**
     * Overwrites the entity's look with the preset. The color text config is replaced by a newly
     * constructed one first, so values set there earlier do not carry over. Stroke width and alpha
     * are fixed values and do not come from the preset. Each styled entity also triggers its own
     * reportEdit.
     */
    private void applyStyleToEntity(VideoTextEntity textEntity, VEditorStyleSetPredefinedModel style) {
        if (textEntity == null) {
            return;
        }
        textEntity.setColorTextConfig(new VideoTextEntity.ColorTextConfig());
        reportEdit("样式");
        textEntity.setStrokeOutColor(style.getTextOuterBorderColor());
        textEntity.imageName = style.getImageName();
        textEntity.setStrokeColor(style.getTextBorderColor());
        textEntity.setBackgroundColor(style.getTextBackgroundColor());
        textEntity.setColor(style.getTextColor());
        textEntity.setStrokeWidth(0.1f);
        textEntity.setStrokeAlpha(1.0f);
        // A preset with no shadow color still writes the shadow, using a fixed color with distance
        // 0, which clears any offset left by an earlier preset. A preset with a shadow color gets
        // distance 10.
        if (!TextUtils.isEmpty(style.getShadowColor())) {
            textEntity.getShadowConfig().color = style.getShadowColor();
            textEntity.getShadowConfig().distance = 10f;
        } else {
            textEntity.getShadowConfig().color = "#ffffff";
            textEntity.getShadowConfig().distance = 0f;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.v_editor_style_predefined_layout;
    }

    /**
     * Seven-column grid with 10dp spacing. Vertical scrolling is turned off, so every row is laid
     * out inside the panel rather than scrolled.
     */
    private void setupTopRecycler() {
        topRecycler.addItemDecoration(new GridSpacingItemDecoration(7, ScreenUtils.dip2px(getActivity(), 10), false));
        GridLayoutManager topLayoutManager = new GridLayoutManager(getActivity(), 7) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        topRecycler.setLayoutManager(topLayoutManager);
        topRecycler.setAdapter(this.topAdapter = new RecyclerAdapter<VEditorStyleSetPredefinedModel>(getActivity(), new int[]{R.layout.predefined_layout}) {
            @Override
            protected void convert(ViewHolder holder, VEditorStyleSetPredefinedModel style) {
                // Entries with an empty name become invisible cells that still take up their slot
                // in the grid.
                if (TextUtils.isEmpty(style.getName())) {
                    holder.getItemView().setVisibility(View.INVISIBLE);
                    return;
                }
                // Visibility is set back to VISIBLE because a recycled holder may have been made
                // invisible for a placeholder entry.
                holder.getItemView().setVisibility(View.VISIBLE);
                StrokeTextView tv_text = holder.getView(R.id.iv_text);
                // the adapter's own context supplies the assets
                tv_text.setTypeface(Typeface.createFromAsset(context.getAssets(), "SHRIMP.ttf"));
                tv_text.setStrokeColor(style.getTextBorderColor());
                if (!TextUtils.isEmpty(style.getTextColor())) {
                    tv_text.setTextColor(ColorUtils.parseColor(style.getTextColor()));
                }
                // Cells without a background color get a fixed fallback color; the else branch
                // keeps a recycled cell from showing the previous item's background.
                if (!TextUtils.isEmpty(style.getTextBackgroundColor())) {
                    holder.setBackgroundColor(R.id.rl_con, ColorUtils.parseColor(style.getTextBackgroundColor()));
                } else {
                    holder.setBackgroundColor(R.id.rl_con, ColorUtils.parseColor("#131313"));
                }
                ImageView iv_bg = holder.getView(R.id.iv_bg);
                iv_bg.setSelected(style.isSelect());
                holder.setText(R.id.iv_text, style.getName() + "");
                ViewGroup.LayoutParams layoutParams = holder.getItemView().getLayoutParams();
                // Square cells fill the screen width: seven columns with eight 10dp gaps. On a
                // 1080px screen where 10dp = 30px, (1080 - 30 * 8) / 7 = 120px per side, using
                // integer division.
                layoutParams.height = layoutParams.width = (com.aldatro.video.utils.ScreenUtils.getScreenWidth(getActivity()) - ScreenUtils.dip2px(getActivity(), 10) * 8) / 7;
                holder.getItemView().setLayoutParams(layoutParams);
                // A tap clears the flags in both grids and marks this preset, so at most one
                // preset across the two grids shows as selected. notifyDataSetChanged here belongs
                // to this adapter, while clearMoreSelection rebinds the other grid.
                holder.getItemView().setOnClickListener(v -> {
                    clearMoreSelection();
                    for (VEditorStyleSetPredefinedModel style1 : topStyles) {
                        style1.setSelect(false);
                    }
                    style.setSelect(true);
                    notifyDataSetChanged();
                    applyPredefinedStyle(style);
                });
            }
        });
        topAdapter.setData(topStyles);
        topRecycler.setNestedScrollingEnabled(false);
        topRecycler.setHasFixedSize(true);
        topRecycler.setFocusable(false);
    }

    /**
     * Five-column grid, set up like the top grid; in emphasize mode it is still wired but hidden
     * and bound to an empty list.
     */
    private void setupMoreRecycler() {
        moreRecycler.addItemDecoration(new GridSpacingItemDecoration(5, ScreenUtils.dip2px(getActivity(), 10), false));
        moreRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 5) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        moreRecycler.setAdapter(this.moreAdapter = new RecyclerAdapter<VEditorStyleSetPredefinedModel>(getActivity(), new int[]{R.layout.predefined_more_fuc_layout}) {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void convert(ViewHolder itemHolder, VEditorStyleSetPredefinedModel style) {
                // Entries with an empty name are hidden as placeholders that keep their slot.
                if (TextUtils.isEmpty(style.getName())) {
                    itemHolder.getItemView().setVisibility(View.INVISIBLE);
                    return;
                }
                ViewGroup.LayoutParams layoutParams = itemHolder.getItemView().getLayoutParams();
                // Five columns with six 10dp gaps: on a 1080px screen where 10dp = 30px, (1080 -
                // 30 * 6) / 5 = 180px per side.
                layoutParams.height = layoutParams.width = (com.aldatro.video.utils.ScreenUtils.getScreenWidth(getActivity()) - ScreenUtils.dip2px(getActivity(), 10) * 6) / 5;
                itemHolder.getItemView().setLayoutParams(layoutParams);
                // Same selection rule as the top grid: it clears the top grid, clears this list,
                // marks this preset, rebinds, then applies the preset.
                itemHolder.getItemView().setOnClickListener(v -> {
                    clearTopSelection();
                    for (VEditorStyleSetPredefinedModel style1 : moreStyles) {
                        style1.setSelect(false);
                    }
                    style.setSelect(true);
                    notifyDataSetChanged();
                    applyPredefinedStyle(style);
                });
                if (!TextUtils.isEmpty(style.getTextBackgroundColor())) {
                    itemHolder.setBackgroundColor(R.id.rl_con, ColorUtils.parseColor(style.getTextBackgroundColor()));
                } else {
                    itemHolder.setBackgroundColor(R.id.rl_con, ColorUtils.parseColor("#131313"));
                }
                ImageView iv_bg = itemHolder.getView(R.id.iv_bg);
                iv_bg.setSelected(style.isSelect());
                StrokeMoreFunTextView tv_text = itemHolder.getView(R.id.iv_text);
                tv_text.setTextSize(DensityUtils.dpToPx(getActivity(), 55));
                tv_text.setText(style.getName());
                // The preview passes the preset's raw color strings, image name and shadow color
                // to the text view, matching the fields that applyStyleToEntity writes to the
                // entity.
                tv_text.setInnerOutlineColor(style.getTextBorderColor());
                tv_text.setOuterOutlineColor(style.getTextOuterBorderColor());
                tv_text.setTextColor(style.getTextColor());
                tv_text.setBackgroundColor(style.getTextBackgroundColor());
                tv_text.setImgName(style.getImageName());
                tv_text.setShadowColor(style.getShadowColor());
            }
        });

        moreAdapter.setData(moreStyles);
        moreRecycler.setNestedScrollingEnabled(false);
        moreRecycler.setHasFixedSize(true);
        moreRecycler.setFocusable(false);
    }

    /**
     * Nineteen fixed presets fill three rows of seven, split 7, 7 and 5.
     */
    private void initTopStyles() {
        topStyles = new ArrayList<>();
        topStyles.add(new VEditorStyleSetPredefinedModel("#FFFFFF", "#000000", ""));
        topStyles.add(new VEditorStyleSetPredefinedModel("#000000", "#ffffff", ""));
        topStyles.add(new VEditorStyleSetPredefinedModel("#F3DC65", "#000000", ""));
        topStyles.add(new VEditorStyleSetPredefinedModel("#DD7969", "#ffffff", ""));
        topStyles.add(new VEditorStyleSetPredefinedModel("#C6DBF3", "#000000", ""));
        topStyles.add(new VEditorStyleSetPredefinedModel("#F8DAE7", "#EC6B9B", ""));
        topStyles.add(new VEditorStyleSetPredefinedModel("#C9EFF4", "#2E7BF6", ""));
        topStyles.add(new VEditorStyleSetPredefinedModel("#C5CD5E", "#304F39", ""));
        topStyles.add(new VEditorStyleSetPredefinedModel("#9AC0CB", "#495771", ""));
        topStyles.add(new VEditorStyleSetPredefinedModel("#ffffff", "#E91A1E", ""));
        topStyles.add(new VEditorStyleSetPredefinedModel("#A05530", "#ffffff", ""));
        topStyles.add(new VEditorStyleSetPredefinedModel("#ECE0B1", "#494239", ""));
        topStyles.add(new VEditorStyleSetPredefinedModel("#E5C6BD", "#4A120B", ""));
        topStyles.add(new VEditorStyleSetPredefinedModel("", "", ""));
        topStyles.add(new VEditorStyleSetPredefinedModel("#ffffff", "", "#000000"));
        topStyles.add(new VEditorStyleSetPredefinedModel("#000000", "", "#ffffff"));
        topStyles.add(new VEditorStyleSetPredefinedModel("#000000", "", "#F9DD4B"));
        topStyles.add(new VEditorStyleSetPredefinedModel("#ffffff", "", "#9C535B"));
        topStyles.add(new VEditorStyleSetPredefinedModel("#8DECB3", "", "#000000"));
    }

    /**
     * Twenty-four presets fill four rows of five and a last row of four; they are built only
     * outside emphasize mode.
     */
    private void initMoreStyles() {
        moreStyles = new ArrayList<>();
        moreStyles.add(new VEditorStyleSetPredefinedModel("", "#000000", "#ffffff", "#000000", ""));
        moreStyles.add(new VEditorStyleSetPredefinedModel("", "#ffffff", "#000000", "#ffffff", ""));
        moreStyles.add(new VEditorStyleSetPredefinedModel("", "#F3BE45", "#000000", "#ffffff", ""));
        moreStyles.add(new VEditorStyleSetPredefinedModel("color_text_1", "#000000", "#000000", "#ffffff", ""));
        moreStyles.add(new VEditorStyleSetPredefinedModel("color_text_2", "#000000", "#000000", "#ffffff", ""));
        moreStyles.add(new VEditorStyleSetPredefinedModel("color_text_3", "#000000", "#000000", "#ffffff", ""));
        moreStyles.add(new VEditorStyleSetPredefinedModel("color_text_4", "#E273B8", "#ffffff", "", ""));
        moreStyles.add(new VEditorStyleSetPredefinedModel("color_text_5", "#5DBCF6", "#000000", "#ffffff", ""));
        moreStyles.add(new VEditorStyleSetPredefinedModel("color_text_6", "#000000", "#000000", "#ffffff", ""));
        moreStyles.add(new VEditorStyleSetPredefinedModel("color_text_7", "#000000", "#000000", "#ffffff", ""));
        moreStyles.add(new VEditorStyleSetPredefinedModel("color_text_110", "#325A2F", "#ffffff", "#332519", ""));
        moreStyles.add(new VEditorStyleSetPredefinedModel("", "#F8D453", "#103DB6", "#ffffff", ""));
        moreStyles.add(new VEditorStyleSetPredefinedModel("", "#FCFD7C", "#000000", "#74FBAC", ""));
        moreStyles.add(new VEditorStyleSetPredefinedModel("", "#C6372A", "#000000", "#F9D849", ""));
        moreStyles.add(new VEditorStyleSetPredefinedModel("", "#D55542", "#ffffff", "#3D73B3", ""));
        moreStyles.add(new VEditorStyleSetPredefinedModel("", "#F3B1C0", "#52389F", "#ffffff", ""));
        moreStyles.add(new VEditorStyleSetPredefinedModel("", "#7BB9F8", "#000000", "#ffffff", ""));
        moreStyles.add(new VEditorStyleSetPredefinedModel("", "#ED8131", "#ffffff", "", "#ECCA75"));
        moreStyles.add(new VEditorStyleSetPredefinedModel("", "#B4DE4F", "#ffffff", "", "#9BC14A"));
        moreStyles.add(new VEditorStyleSetPredefinedModel("", "#ffffff", "#EB7B54", "", "#BA391D"));
        moreStyles.add(new VEditorStyleSetPredefinedModel("", "#ffffff", "#6CA4F8", "", "#1B56EB"));
        moreStyles.add(new VEditorStyleSetPredefinedModel("", "#F3C4CC", "#ffffff", "", "#AED7C5"));
        moreStyles.add(new VEditorStyleSetPredefinedModel("", "#EFA4C2", "#ffffff", "", "#A596D4"));
        moreStyles.add(new VEditorStyleSetPredefinedModel("", "#A596D5", "#ffffff", "", "#9D90CC"));
    }

    /**
     * Resets the selection in both grids; it relies on bind having already created both lists and
     * adapters.
     */
    public void clearAllSelections() {
        clearTopSelection();
        clearMoreSelection();
    }

}
