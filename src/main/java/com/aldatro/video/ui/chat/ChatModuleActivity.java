/*
 * Shows a two-column grid with two template choices and opens the editor for the one tapped.
 * onCreate sets the layout and binds rvModule. initLoading styles the title bar and sets the
 * title. initViews attaches the grid layout and an adapter fed by buildModuleList. Each item
 * carries a drawable, a title and a wechatType. A tap forwards the wechatType to the editor route
 * and closes this screen.
 */
package com.aldatro.video.ui.chat;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;

import java.util.ArrayList;
import java.util.List;

import util.StatusBarUtils;

@Route(path = "/ui/other/ChatModuleActivity")
public class ChatModuleActivity extends JFTBaseActivity {

    /**
     * Filled by ChatModuleActivity_ViewBinding from R.id.rv_module; it must be bound before
     * initViews runs, or setLayoutManager fails on null.
     */
    @BindView(R.id.rv_module)
    RecyclerView rvModule;

    private RecyclerAdapter adapter;

    @Override
    public void initLoading() {
        super.initLoading();
        setTitleBarColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        setTitle("动态模版");
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        // A span count of 2 puts the two items side by side in one row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);//创建布局管理
        rvModule.setLayoutManager(gridLayoutManager);

        // Each item is inflated from same_item_layout2; convert fills the thumbnail and title and
        // sets the tap handler.
        adapter = new RecyclerAdapter<ModuleItem>(this, buildModuleList(), new int[]{R.layout.same_item_layout2}) {
            @Override
            protected void convert(ViewHolder holder, final ModuleItem item) {
                holder.setImageResource(R.id.riv_thumbnail, item.iconRes);
                // Appending "" turns a null title into the text "null" instead of passing null to
                // setText.
                holder.setText(R.id.tv_title, item.title + "");
                holder.getItemView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item's wechatType goes out as an int extra, so tapping "微信聊天" sends
                        // 1 and "微信朋友圈" sends 2.
                        ARouter.getInstance().build("/ui/editor/EditorActivity").
                                withInt("wechatType",item.wechatType).navigation();
                        // Finishing here drops this picker from the back stack, so going back from
                        // the editor skips it.
                        finish();
                    }
                });
            }
        };
        rvModule.setAdapter(adapter);
    }

    /**
     * List order is grid order, so chat shows first and moments second.
     */
    private List<ModuleItem> buildModuleList() {
        List<ModuleItem> moduleItemList = new ArrayList<>();
        moduleItemList.add(new ModuleItem(R.drawable.wechat_bg_chat,"微信聊天", 1));
        moduleItemList.add(new ModuleItem(R.drawable.wechat_bg_pengyouquan,"微信朋友圈", 2));

        return moduleItemList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_module);
        // Binding must follow setContentView, because rv_module exists only after the layout is
        // inflated.
        ButterKnife.bind(this);

    }


    /**
     * Non-static inner class, so each instance holds a reference to the activity.
     */
    public class ModuleItem {
        public int iconRes;
        public String title;
        public int wechatType;

        public ModuleItem(int iconRes, String title, int wechatType) {
            this.iconRes = iconRes;
            this.title = title;
            this.wechatType = wechatType;
        }
    }

}
