/*
 * Shows a template list by placing a TemplateFragment, built for a fixed category id, into
 * fl_content under a white-on-black title bar. It also passes some results from screens it
 * launches back to its own caller. Result code 1014 is forwarded and this screen closes, 1015 is
 * forwarded while it stays open, and any other code is ignored.
 */
package com.aldatro.video.ui.edit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.PhotoMovieCategoryBean;
import com.aldatro.video.ui.same.TemplateFragment;

import util.StatusBarUtils;

@Route(path = "/ui/edit/TailTemplateActivity")
public class TailTemplateActivity extends JFTBaseActivity {
    @BindView(R.id.fl_content)
    FrameLayout flContent;

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTitle("片头片尾");
        setTitleTextColor(R.color.white);
        setTopBarColor(R.color.black);
        ((TextView) findViewById(R.id.tv_left)).setTextColor(getResources().getColor(R.color.white));
        StatusBarUtils.setLightMode(false, this);
        PhotoMovieCategoryBean.Category category = new PhotoMovieCategoryBean.Category();
        // The fragment is chosen by this id alone; no other category fields are set.
        category.id = "flag_tail_template_tag";
        // Replaces a fragment restored after recreation, which lost its category.
        TemplateFragment fragment = TemplateFragment.newInstance(category);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_content, fragment)
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked, not requestCode, so a matching code from any screen launched
        // here is forwarded.
        switch (resultCode) {
            case 1014: {
                setResult(resultCode, data);
                finish();
                break;
            }
            case 1015: {
                setResult(resultCode, data);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tail_template);
        ButterKnife.bind(this);
    }

}
