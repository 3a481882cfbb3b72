/*
 * Grid screen listing every tool cell from VevEditBean in three columns with 5 dp spacing.
 * FuncAdapter binds the cells and, with its listeners, numbers the selected ones. The static
 * getAdapter accessor lets those listeners read the adapter's current data.
 */
package com.aldatro.video.ui.other;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.ToolCell;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.utils.ScreenUtils;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

import util.StatusBarUtils;

@Route(path = "/ui/other/SelectFuncActivity")
public class SelectFuncActivity extends JFTBaseActivity{
    @BindView(R.id.rv_funcs)
    RecyclerView rvFuncs;
    private RecyclerAdapter<ToolCell> adapter;
    private List<ToolCell> funcs = new ArrayList<>();

    @Override
    public void initLoading() {
        super.initLoading();
        // initRecycler must run first, because it creates the adapter that receives the data.
        initRecycler();
        funcs = VevEditBean.getInstance().getAllToolCells(this);
        adapter.setData(funcs);
    }

    private void initRecycler(){
        GridLayoutManager manager = new GridLayoutManager(this,3);
        rvFuncs.setLayoutManager(manager);
        // 5 dp is converted to pixels before it is used as the grid spacing.
        rvFuncs.addItemDecoration(new GridSpacingItemDecoration(3, ScreenUtils.dpToPx(this,5.0),true));
        rvFuncs.setAdapter(adapter = new FuncAdapter(this,this,R.layout.func_cell_layout));
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTitleColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        setTitle(getResources().getString(R.string.activity_func_name));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares its layout with SelectEditorFuncActivity; binding needs the content view set
        // first.
        setContentView(R.layout.activity_select_func);
        ButterKnife.bind(this);
    }

    /**
     * Package accessor through which FuncAdapter and FuncClickListener reach the private adapter
     * and its data list.
     */
    static RecyclerAdapter getAdapter(SelectFuncActivity activity) {
        return activity.adapter;
    }
}
