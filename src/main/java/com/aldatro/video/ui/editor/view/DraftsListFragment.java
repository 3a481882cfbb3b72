/*
 * Lists saved drafts, lets the user open one, select several for batch deletion, or start a new
 * project from picked media. DraftsHelper runs the draft query and passes the result to showItems,
 * which toggles the empty layout and feeds the adapter; a RefreshDrafts event runs the same query
 * again. editMode and selectedItems are shared between the adapter rows and the fragment. In edit
 * mode the rows show checkboxes, the delete-all view is visible while the selection is non-empty,
 * and leaving edit mode clears the selection. The create button asks for storage and media
 * permissions and then opens the picker, whose results MediaPickListener handles.
 */
package com.aldatro.video.ui.editor.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.bumptech.glide.Glide;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.AllTemplateBean;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.RefreshDrafts;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.RoundedCornersTransformation;

import util.FileUtils;

import com.alibaba.android.arouter.launcher.ARouter;

import com.bumptech.glide.request.RequestOptions;

import app.editor2.ViewUtils;

import app.file.FileUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import date.DateUtils;

import util.FileSizeUtils;
import util.SoundPoolHolder;
import util.TimeFormatUtils;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

@SuppressLint("NonConstantResourceId")
public class DraftsListFragment extends JFTBaseFragment {
    @BindView(R.id.rv_audios)
    RecyclerView rvAudios;
    @BindView(R.id.rl_empty)
    RelativeLayout rlEmpty;
    @BindView(R.id.tv_delete_all)
    View tvDeleteAll;
    @BindView(R.id.btn_cz)
    Button btnCz;
    private RecyclerAdapter<AllTemplateBean.TemplateItem> adapter;
    private DraftsHelper draftsHelper;

    // 编辑模式状态
    private boolean editMode = false;
    /**
     * Drafts marked for batch deletion. contains and remove rely on TemplateItem equality, and the
     * delete-all view is shown exactly while this list is non-empty.
     */
    private List<AllTemplateBean.TemplateItem> selectedItems = new ArrayList<>();

    private Unbinder unbinder;

    @Override
    public void initData() {
        super.initData();
        // showItems checks adapter for null because the adapter is assigned further down in this
        // method, after the first query has started.
        this.draftsHelper = new DraftsHelper(((JFTBaseActivity) getActivity()), R.layout.drafts_list_layout, (list) -> {
            showItems(list);
        });
        // The same query runs again from handEvent when a RefreshDrafts event arrives.
        draftsHelper.filterByTypes(6);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvAudios.setLayoutManager(linearLayoutManager);
        adapter = new RecyclerAdapter<AllTemplateBean.TemplateItem>(getActivity(), new int[]{R.layout.layout_drafts_item}) {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void convert(ViewHolder holder, AllTemplateBean.TemplateItem item) {
                // Type 0 hides the label. Every other type shows getTypeName, which returns the
                // same fallback label for type 1 and for any unknown value.
                holder.setVisible(R.id.iv_book_title, item.type != 0);
                holder.setText(R.id.iv_book_title, getTypeName(item.type));
                TextView tvName = (EditText) holder.getView(R.id.tv_name);
                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.img_default)
                        .error(R.drawable.img_default)
                        .dontAnimate()
                        .apply(new RequestOptions().transform(new RoundedCornersTransformation(5)))
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(DraftsListFragment.this.getContext()).load(item.thumbnailImg).apply(options).into((ImageView) holder.getView(R.id.riv_thumbnail));
                tvName.setText(item.name);
                // createTime is passed to Date as epoch milliseconds.
                holder.setText(R.id.tv_time, "更新于"+ DateUtils.format(new Date(item.createTime)));
                holder.setVisible(R.id.iv_more, !editMode);
                holder.setVisible(R.id.ll_delete, editMode);

                // 显示时长
                String timeInfo = TimeFormatUtils.formatMinutesSeconds(item.duration / 1000);

                // 添加文件大小信息
                if (item.fileSize > 0) {
                    timeInfo += " (" + FileSizeUtils.formatSize(item.fileSize) + ")";
                }

                holder.setImageResource(R.id.iv_delete, selectedItems.contains(item) ? R.drawable.icon_checkbox_selected : R.drawable.icon_checkbox_default);
                holder.setOnClickListener(R.id.ll_delete, (view) -> {
                    toggleSelection(item, view);
                });

                holder.setText(R.id.tv_duration, timeInfo);
                // The row click is set regardless of editMode, so tapping outside ll_delete opens
                // the draft even while selecting.
                holder.getConvertView().setOnClickListener(v -> {
                    onItemClick(item, v);
                });

                holder.setOnClickListener(R.id.iv_more, (v) -> {
                    onMoreClick(item, v);
                });
                holder.setOnLongClickListener(R.id.iv_more, (v) -> {
                    return onMoreLongClick(item, v);
                });
            }

            // Adds the item if absent and removes it otherwise. notifyDataSetChanged rebinds every
            // row so each checkbox icon matches the updated selection.
            private void toggleSelection(AllTemplateBean.TemplateItem item, View view) {
                if (!selectedItems.contains(item)) {
                    selectedItems.add(item);
                } else {
                    selectedItems.remove(item);
                }

                // 更新删除按钮的显示状态
                tvDeleteAll.setVisibility(selectedItems.isEmpty() ? View.GONE : View.VISIBLE);
                // 刷新列表
                notifyDataSetChanged();
            }

            // Before routing, the draft folder must hold a valid composition.json. Types 0 to 5
            // each open their own screen, passing the folder under either type_template_file or
            // templateFolder as that screen expects. Any other type does nothing after the file
            // check.
            private void onItemClick(AllTemplateBean.TemplateItem item, View v) {
                onViewClick(v);
                if(!FileUtils.isValidFile(FileUtil.joinPaths(item.templateFolder, "composition.json"))) {
                    showToast("草稿文件被损坏");
                    return;
                }
                switch (item.type) {
                    case 0: {
                        ARouter.getInstance().build("/ui/edit/ActivityVEditor").withString("type_template_file", item.templateFolder).navigation();
                    }
                    break;
                    case 1: {
                        ARouter.getInstance().build("/ui/edit/BookEditorActivity").withString("type_template_file", item.templateFolder).navigation();
                    }
                    break;
                    case 2: {
                        ARouter.getInstance().build("/ui/edit/ActivityPuzzle").withString("type_template_file", item.templateFolder).navigation();
                    }
                    break;
                    case 3: {
                        ARouter.getInstance().build("/ui/musicalbum/MusicAlbumActivity").withString("templateFolder", item.templateFolder).navigation();
                    }
                    break;
                    case 4: {
                        // Type 4 requires a login: a logged-out user gets the login prompt and no
                        // navigation. When there is no activity, the check is skipped and
                        // navigation goes ahead.
                        if (null != getActivity()) {
                            if (!((JFTBaseActivity) getActivity()).isLoggedIn()) {
                                ((JFTBaseActivity) getActivity()).login(false);
                                return;
                            }
                        }
                        ARouter.getInstance().build("/ui/textVideo/TextVideoEditActivity").withBoolean("isFromDraft", true)
                                .withString("templateFolder", item.templateFolder).navigation();
                    }
                    break;
                    case 5: {
                        ARouter.getInstance().build("/ui/edit/ActivityPuzzleImg").withString("type_template_file", item.templateFolder).navigation();
                    }
                    break;
                }
            }

            private String getTypeName(int type) {
                switch (type) {
                    case 2:
                        return "视频拼图";
                    case 3:
                        return "音乐相册";
                    case 4:
                        return "文字成片";
                    case 5:
                        return "图片拼图";
                }
                return "书单视频";
            }

            private void onMoreClick(AllTemplateBean.TemplateItem item, View v) {
                onViewClick(v);
                draftsHelper.showDraftMenu(item, true);
            }

            // A tap passes true and a long press passes false to the same menu. Returning true
            // consumes the long press, so no click follows it.
            private boolean onMoreLongClick(AllTemplateBean.TemplateItem item, View v) {
                draftsHelper.showDraftMenu(item, false);
                return true;
            }
        };

        rvAudios.setAdapter(adapter);

        ViewUtils.addClickEffect(tvDeleteAll);
        tvDeleteAll.setOnClickListener(v -> {
            // 批量删除被选中项
            onDeleteAllClick(v);
        });
    }

    /**
     * Passes the live selectedItems list. The completion callback only hides the delete-all view.
     */
    private void onDeleteAllClick(View v) {
        draftsHelper.confirmDeleteDrafts(selectedItems, () -> {
            this.hideDeleteAll();
        });
    }

    private void hideDeleteAll() {
        tvDeleteAll.setVisibility(View.GONE);
    }

    /**
     * The empty layout is toggled before the adapter null check, so the empty state still shows if
     * the list arrives before the adapter exists.
     */
    private void showItems(List list) {
        if (list.isEmpty()) {
            rlEmpty.setVisibility(View.VISIBLE);
        } else {
            rlEmpty.setVisibility(View.GONE);
        }
        if (adapter != null) {
            adapter.setData(list);
        }
    }

    /**
     * Leaving edit mode clears the selection and hides delete-all. Every row is then rebound to
     * swap iv_more and ll_delete. Before the adapter exists, only the flag is stored.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (adapter != null) {
            if (!editMode) {
                selectedItems.clear();
                tvDeleteAll.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setLoadingVisible(false);
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.drafts_list_layout, null);
    }

    /**
     * draftsHelper is null until initData runs, so an early RefreshDrafts event is ignored.
     */
    @Override
    public void handEvent(BaseEvent event) {
        super.handEvent(event);
        if (event instanceof RefreshDrafts) {
            if (draftsHelper != null) {
                draftsHelper.filterByTypes(6); // 刷新草稿列表
            }
        }
    }

    /**
     * Binding needs the view created by super. The unbinder stored here must be released exactly
     * once in onDestroyView, because a second unbind throws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        unbinder = ButterKnife.bind(this, contentView);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        SoundPoolHolder.release();
    }

    /**
     * Reached both from the ButterKnife click binding and from the row handlers that call
     * onViewClick. Only btn_cz starts the permission request, with openPicker as the action to
     * run.
     */
    @OnClick({R.id.btn_cz})
    @Override
    public void onViewClick(View view) {
        super.onViewClick(view);
        if (view.getId() == R.id.btn_cz) {
            checkPermissions("视频创作需要存储权限，用于存储导出后的创作结果", () -> openPicker(),
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_MEDIA_IMAGES",
                    "android.permission.READ_MEDIA_VIDEO",
                    "android.permission.READ_MEDIA_AUDIO");
        }
    }

    /**
     * Integer.MAX_VALUE as the count leaves the number of picked items uncapped. Results go to a
     * MediaPickListener that holds this fragment.
     */
    private void openPicker() {
        ScreenUtils.openAllPickerWithPreviewPermission(getActivity(), Integer.MAX_VALUE, true, false, new MediaPickListener(this));
    }

}
