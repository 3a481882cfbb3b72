/*
 * Lets the user pick photos through an embedded ToolsPhotoFragment and returns the picked paths to
 * the caller. onCreate finds the fragment and hides its count bar, and fl_back closes without a
 * result. fl_sure puts selectedPaths under "filePaths" with result code 10091, then finishes.
 */
package com.aldatro.video.ui.picselect.tools.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;

import app.editor2.ViewUtils;

@Route(path = "/ui/tools/activity_tools_select_photo")
public class ToolsSelectPhotoActivity extends JFTBaseActivity {
    @BindView(R.id.fl_sure)
    View flSure;
    private ToolsPhotoFragment photoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tools_select_photo);
        ButterKnife.bind(this);
        ViewUtils.addClickEffect(flSure);
        findViewById(R.id.fl_back).setOnClickListener(this::onBackClicked);
        photoFragment = (ToolsPhotoFragment)
                getSupportFragmentManager().findFragmentById(R.id.toolsPhotoFragment);
        if (photoFragment != null) {
            photoFragment.hideSelectionCount();
        }
    }

    @Override
    public void initLoading() {
        super.initLoading();
        hideTitleBar(false);
    }

    private void onBackClicked(View view) {
        finish();
    }

    @Override
    @OnClick(R.id.fl_sure)
    public void onViewClick(View view) {
        super.onViewClick(view);
        if (view.getId() == R.id.fl_sure) {
            if (photoFragment != null) {
                Intent intent = new Intent();
                intent.putExtra("filePaths", photoFragment.selectedPaths);
                // Callers must match result code 10091, not RESULT_OK, to read "filePaths". The
                // list may be empty, since no selection check is made here.
                setResult(10091, intent);
                finish();
            }
        }
    }
}
