/*
 * Shows a fixed screen from its own layout, with a white title from a string resource and status
 * bar light mode turned off; it binds no views and keeps no state.
 */
package com.aldatro.video.ui.editor.view;

import android.os.Bundle;
import android.view.View;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;

import util.StatusBarUtils;

@Route(path = "/ui/other/SchoolmateModelActivity")
public class SchoolmateModelActivity extends JFTBaseActivity {

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        // setTitleColor receives a color resource id, not a resolved color value.
        setTitleColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        setTitle(getResources().getString(R.string.activity_schoolmate_model));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schoolmate_model);
    }

}
