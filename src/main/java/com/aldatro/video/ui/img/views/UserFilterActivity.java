/*
 * Shows one image and lets the user edit a list of floats that is applied to it as an Android
 * ColorMatrix, then save that list under a name. setupGridView turns RandomSpringAnimator.values
 * into FilterItem entries in filterList and shows them in a grid. Checking an entry makes it
 * selectedFilter and shows the seek bar, whose changes write back into that entry and reapply the
 * whole list to ivDefFilter. Reset puts the image and the values back to an identity matrix.
 * Output asks for a name and stores the current values in the cache under "vev_filters".
 */
package com.aldatro.video.ui.img.views;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.VevFilterBean;
import com.aldatro.video.widget.InputDialogBuilder;
import com.aldatro.video.widget.sign.MoveLayout;
import com.widget.BubbleSeekBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import util.RandomSpringAnimator;
import util.StatusBarUtils;

import adapter.ListItemAdapter;
import adapter.ListItemHolder;

import log.Logger;

@Route(path = "/ui/img/views/UserFilterActivity")
public class UserFilterActivity extends JFTBaseActivity {


    //<editor-fold desc="<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<成员变量<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<">
    @BindView(R.id.banner_container)
    FrameLayout bannerContainer;
    @BindView(R.id.iv_close)
    ImageView ivClose;
    @BindView(R.id.btn_output)
    Button btnOutput;
    @BindView(R.id.iv_ad_close)
    ImageView ivAdClose;
    @BindView(R.id.iv_def_filter)
    ImageView ivDefFilter;
    @BindView(R.id.moveLayout)
    MoveLayout moveLayout;
    @BindView(R.id.rl_main_video)
    RelativeLayout rlMainVideo;
    @BindView(R.id.mGridView)
    GridView mGridView;
    @BindView(R.id.bubbleSeekBar)
    BubbleSeekBar bubbleSeekBar;
    @BindView(R.id.tv_reset)
    TextView tvReset;
    /**
     * Filled from the launch Intent by the generated autowired injector; read once in initLoading
     * to load ivDefFilter.
     */
    @Autowired
    public String imagePath;

    //输出
    private InputDialogBuilder outputDialog;
    /**
     * Read by the adapter, applyColorFilter, resetFilters and saveFilter; buildFilterList replaces
     * this list, so they all work on the same list only because the adapter is given that new
     * field value.
     */
    private List<FilterItem> filterList = new ArrayList<>();
    private ListItemAdapter<FilterItem> filterAdapter;
    /**
     * The item the seek bar edits; it is null when nothing is checked, and seek bar changes are
     * then ignored.
     */
    private FilterItem selectedFilter;
    //</editor-fold>


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_filter);
        // Binding must come after setContentView, since the required lookups throw if the ids are
        // not yet inflated.
        ButterKnife.bind(this);
    }

    /**
     * A single handler for three views; any other id falls through the switch with no effect.
     */
    @OnClick({R.id.iv_close, R.id.btn_output, R.id.tv_reset})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
                finish();
                break;
            case R.id.btn_output:
                showOutputDialog();
                break;
            case R.id.tv_reset:
                resetFilters();
                break;
        }
    }


    //<editor-fold desc="<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<JFTBaseActivity父类>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>">
    @Override
    public void initViews(View... views) {
        super.initViews(views);
        hideTitleBar(false);
        //沉浸式状态栏
        StatusBarUtils.setLightMode(false, this);
    }

    @Override
    public void initLoading() {
        super.initLoading();

        //图片
        loadImage(ivDefFilter, imagePath);

        setupGridView();

        // Each progress change edits one matrix entry and refreshes both the grid and the image.
        bubbleSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                // progressFloat becomes the checked item's value directly; the grid is then
                // redrawn to show the new number and the full list is pushed to the image.
                if (selectedFilter != null) {
                    selectedFilter.value = progressFloat;
                    //刷新列表
                    filterAdapter.notifyDataSetChanged();
                    //更新滤镜
                    applyColorFilter();
                }
            }
        });
    }
    //</editor-fold>


    /**
     * 装配数据
     */
    private List<FilterItem> buildFilterList(float[] filters) {
        // Assigns the field as well as returning it, so later reads of filterList see the list the
        // adapter shows; each item starts unchecked.
        filterList = new ArrayList<>();
        for (float value : filters) {
            FilterItem item = new FilterItem();
            item.value = value;
            item.checked = false;
            filterList.add(item);
        }
        return filterList;
    }

    private void setupGridView() {
        // et_ratio is used both as text and as a compound button: it shows an item's value and its
        // checked state marks the selection.
        filterAdapter = new ListItemAdapter<FilterItem>(this, buildFilterList(RandomSpringAnimator.values), R.layout.filter_num_item_layout) {
            @Override
            protected void convert(ListItemHolder holder, FilterItem item) {
                holder.setText(R.id.et_ratio, item.value + "");
                holder.setChecked(R.id.et_ratio, item.checked);
                holder.setOnCheckedChangeListener(R.id.et_ratio, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // notifyDataSetChanged rebinds cells and calls setChecked on views that
                        // may still carry an earlier listener; the isPressed check keeps those
                        // programmatic changes from re-entering this handler, so only a user tap
                        // acts.
                        if (!buttonView.isPressed()) return;
                        //重置所有选择，再赋值
                        uncheckAll();
                        item.checked = isChecked;
                        //刷新列表
                        filterAdapter.notifyDataSetChanged();
                        if (item.checked) {
                            selectedFilter = item;
                            bubbleSeekBar.setProgress(item.value);
                            bubbleSeekBar.setVisibility(View.VISIBLE);
                        } else {
                            // Unchecking the current item leaves nothing to edit, so the seek bar
                            // is hidden and selectedFilter cleared.
                            selectedFilter = null;
                            bubbleSeekBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        };
        mGridView.setAdapter(filterAdapter);
    }

    /**
     * 将数据全部应用给滤镜
     */
    private void applyColorFilter() {
        // Values are copied in list order, and ColorMatrix.set reads them as a row-major 4x5
        // matrix with rows R, G, B, A; item i lands in row i/5, column i%5, so for example item 4
        // is the red offset and item 18 the alpha scale.
        float[] filters = new float[filterList.size()];
        for (int i = 0; i < filterList.size(); i++) {
            filters[i] = filterList.get(i).value;
        }
        ColorMatrix cm = new ColorMatrix();
        cm.set(filters);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        ivDefFilter.setColorFilter(f);
    }

    /**
     * 重置滤镜
     */
    private void resetFilters() {
        try {
            ColorMatrix mAllMatrix = new ColorMatrix();
            mAllMatrix.reset();
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(mAllMatrix);
            ivDefFilter.setColorFilter(f);
            for (int i = 0; i < filterList.size(); i++) {
                // On a 4x5 matrix the diagonal sits at indices 0, 6, 12 and 18; for a 20-item
                // list, i%6==0 picks exactly those, so the values match the identity matrix just
                // applied to the image. Checked flags and selectedFilter are not changed here.
                if (i % 6 == 0) {
                    filterList.get(i).value = 1;
                } else {
                    filterList.get(i).value = 0;
                }
            }
            filterAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    /**
     * 去掉全部选择
     */
    private void uncheckAll() {
        // Only clears the flags; the grid is not refreshed here, and the caller notifies the
        // adapter after setting the new selection.
        Iterator<FilterItem> iterator = filterList.iterator();
        while (iterator.hasNext()) {
            iterator.next().checked = false;
        }
    }

    /**
     * 保存数据
     */
    private void saveFilter(String name) {
        // Loads the stored bean, creating the bean and its map if either is missing, then stores
        // the current values under name; saving an existing name replaces its values.
        VevFilterBean filterBean = getCacheManager().getObject("vev_filters", VevFilterBean.class);
        if (filterBean ==null){
            filterBean = new VevFilterBean();
        }
        if (filterBean.filters == null) {
            filterBean.filters = new LinkedHashMap<>();
        }
        float[] filters = new float[filterList.size()];
        for (int i = 0; i < filterList.size(); i++) {
            filters[i] = filterList.get(i).value;
        }
        filterBean.filters.put(name, filters);
        // The whole bean is written back, so every earlier named filter is kept alongside the new
        // one.
        getCacheManager().putObject("vev_filters", filterBean);
    }


    /**
     * 输出对话
     */
    private void showOutputDialog() {
        // A new dialog is built on each output click and replaces the previous reference.
        outputDialog = new InputDialogBuilder(this);
        outputDialog.build();
        outputDialog.setCancelable(false);
        outputDialog.setNegButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                outputDialog.dismiss();
            }
        });
        outputDialog.setPosButton(getResources().getString(R.string.me_output), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty name leaves the dialog open and only shows a toast, so nothing is saved
                // until a name is given.
                if (TextUtils.isEmpty(outputDialog.getInputText())) {
                    showToast("请输入滤镜名称");
                    return;
                }
                //保存滤镜
                outputDialog.dismiss();
                saveFilter(outputDialog.getInputText());
                showToast("保存成功");
            }
        });

        outputDialog.setCanceledOnTouchOutside(false);
        outputDialog.setTitleText(getResources().getString(R.string.title_output_name));
        outputDialog.setInputHint(getResources().getString(R.string.hint_input_output_name));
        outputDialog.show();
    }

    /**
     * One matrix entry: its value and whether it is the grid's current selection.
     */
    public class FilterItem {
        public float value;
        public boolean checked;
    }
}
