/*
 * Shows the about screen with its layout, the title set in initViews, and the version text read
 * from KeyboardUtils.getVersionName.
 */
package com.aldatro.video.ui.other;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;

import util.KeyboardUtils;

/**
 * About: the app's name and the version of the installed package.
 */
@Route(path = "/ui/other/AboutUsActivity")
public class AboutUsActivity extends JFTBaseActivity {

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        // initViews sets the screen title; the version text is filled after setContentView in
        // onCreate.
        setTitle("关于我们");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        ((TextView) findViewById(R.id.tv_version)).setText(KeyboardUtils.getVersionName(this));
    }
}
