/*
 * Shows the recording library: a vertical list of saved items, each of which opens the recorder
 * screen, a create-video dialog or a menu. DraftsHelper supplies the data. It is built in
 * initLoading with a callback that pushes each loaded list into the adapter. onResume and a
 * RefreshDrafts event both ask it to reload through filterByTypeId. initRecyclerView needs
 * rvItems, which ButterKnife.bind sets in onCreate. The null checks on listController cover calls
 * that arrive before initLoading has created it.
 */
package com.aldatro.video.ui.edit.videorecorder;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.AllTemplateBean;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.RefreshDrafts;
import com.aldatro.video.ui.editor.view.DraftsHelper;

import java.util.List;

import util.StatusBarUtils;

/**
 * 录音库
 */
@Route(path = "/ui/func/VideoRecorderHistoryActivity")
public class AudioRecorderHistoryActivity extends JFTBaseActivity {

    @BindView(R.id.rv_items)
    RecyclerView rvItems;

    /**
     * Loads the items and shows the per-item dialogs and menus; it is null until initLoading runs.
     */
    private DraftsHelper listController;
    /**
     * Null until initRecyclerView runs; setItems drops any data that arrives before then.
     */
    private RecyclerAdapter<AllTemplateBean.TemplateItem> adapter;
    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvItems.setLayoutManager(layoutManager);
        // Every row uses the one layout layout_video_recorder_item. bindItem runs each time a row
        // is bound, so any state it sets must be set on every path, because rows are recycled.
        rvItems.setAdapter(adapter = new RecyclerAdapter<AllTemplateBean.TemplateItem>(AudioRecorderHistoryActivity.this, new int[]{
                R.layout.layout_video_recorder_item}) {
            @Override
            protected void bindItem(ViewHolder holder, AllTemplateBean.TemplateItem itemData) {
                holder.setText(R.id.tv_title, itemData.name);
                if(!TextUtils.isEmpty(itemData.content)){
                    holder.setText(R.id.tv_content, itemData.content);
                }
                // Visibility is set on every bind, not only when content exists, because a
                // recycled row may still show the previous item's content. When content is empty,
                // the old text stays in the view but is hidden.
                holder.setVisible(R.id.tv_content, !TextUtils.isEmpty(itemData.content));

                // Handlers are rebound on each bind so they capture this row's current item, not
                // the item the view showed last.
                holder.getItemView().setOnClickListener(v -> openRecorderOnClick(itemData, v));
                holder.setOnClickListener(R.id.iv_edit_audio, v -> openRecorderForEdit(itemData, v));
                holder.setOnClickListener(R.id.ll_edit, v -> onCreateVideoClick(itemData, v));
                holder.setOnClickListener(R.id.iv_more, v -> onMoreClick(itemData, v));
                holder.setOnLongClickListener(R.id.iv_more, v -> onMoreLongClick(itemData, v));
            }

            // Opens the recorder with the item's template folder and name as extras.
            // openRecorderForEdit sends the same two extras, so a row tap and the edit icon lead
            // to the same screen with the same input.
            private void openRecorderOnClick(AllTemplateBean.TemplateItem itemData, View view) {
                ARouter.getInstance().build("/ui/func/VideoRecorderActivity").withString("type_template_file", itemData.templateFolder)
                        .withString("recode_name", itemData.name).navigation();
            }

            private void onCreateVideoClick(AllTemplateBean.TemplateItem itemData, View view) {
                AudioRecorderHistoryActivity.this.listController.showCreateVideoDialog(itemData);
            }

            // First passes the view to the activity's onViewClick, which acts only on btn_add,
            // then shows the draft menu with true; the long press below passes false.
            private void onMoreClick(AllTemplateBean.TemplateItem itemData, View view) {
                AudioRecorderHistoryActivity.this.onViewClick(view);
                AudioRecorderHistoryActivity.this.listController.showDraftMenu(itemData, true);
            }

            // Returning true consumes the long press, so no regular click follows it.
            private boolean onMoreLongClick(AllTemplateBean.TemplateItem itemData, View view) {
                AudioRecorderHistoryActivity.this.listController.showDraftMenu(itemData, false);
                return true;
            }

            private void openRecorderForEdit(AllTemplateBean.TemplateItem itemData, View view) {
                ARouter.getInstance().build("/ui/func/VideoRecorderActivity").withString("type_template_file", itemData.templateFolder)
                        .withString("recode_name", itemData.name).navigation();

            }
        });
    }

    /**
     * The parameter is a raw List because the DraftsHelper callback hands items over untyped; the
     * adapter replaces its whole data set with them.
     */
    private void setItems(List items) {
        if(adapter != null) {
            adapter.setData(items);
        }
    }

    @Override
    public void initLoading() {
        super.initLoading();
        initRecyclerView();
        // Created after initRecyclerView so that its callback finds the adapter already in place.
        listController = new DraftsHelper(this, R.layout.activity_video_recorder_history, (items) -> setItems(items));
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setStatusBarColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        setTitle("录音库");
    }

    @Override
    public void handEvent(BaseEvent event) {
        super.handEvent(event);
        // Reloads with the same filterByTypeId call as onResume, so the list refreshes while this
        // screen stays visible.
        if (event instanceof RefreshDrafts) {
            if(listController != null) {
                listController.filterByTypeId(6);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_recorder_history);
        ButterKnife.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the screen so that changes made in the recorder show up;
        // skipped if initLoading has not yet created the helper.
        if(listController != null) {
            listController.filterByTypeId(6);
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    @OnClick
    public void onViewClick(View view) {
        super.onViewClick(view);
        if(view.getId() == R.id.btn_add) {
            // Opens the recorder with no extras, unlike the row handlers, which pass the item's
            // folder and name.
            ARouter.getInstance().build("/ui/func/VideoRecorderActivity").navigation();
        }
    }
}
