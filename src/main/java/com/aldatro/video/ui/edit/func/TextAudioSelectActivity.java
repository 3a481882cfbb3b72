/*
 * Screen for choosing a text-to-speech voice, organised as tabs over a view pager. initData
 * requests the voice list under the "ttsListV2" key; when a response arrives through
 * onLoginResponse as a TTSListBean, AudioHelper builds the category pages into the bound tab
 * layout and pager. onCreate binds the views before onInitComplete, and onDestroy stops audio
 * through ScreenUtils.
 */
package com.aldatro.video.ui.edit.func;

import request.RequestParams;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.TTSListBean;
import com.aldatro.video.utils.ScreenUtils;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import app.model.ApiResponse;

import util.StatusBarUtils;

@Route(path = "/ui/edit/func/TextAudioSelectActivity")
public class TextAudioSelectActivity extends JFTBaseActivity {
    @BindView(R.id.viewpager)
    ViewPager viewpager;
    @BindView(R.id.viewpagertab)
    SmartTabLayout viewpagertab;


    @Override
    public void initData() {
        super.initData();
        activityHelper.requestTtsList(new RequestParams(false, true, "ttsListV2", this));
    }

    /**
     * 初始化页面
     */
    @Override
    public void initViews(final View... views) {
        super.initViews(views);
        setTitleTextColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        // The title is set but the title bar is then hidden.
        setTitle(getResources().getString(R.string.activity_text_audio_selected));
        hideTitleBar(true);
    }

    @Override
    public void onLoginResponse(ApiResponse result) {
        super.onLoginResponse(result);
        // Only a TTSListBean response fills the pager; any other response type is ignored here.
        if (result instanceof TTSListBean) {
            AudioHelper.getInstance().loadAudioFragments(this, viewpagertab, viewpager, (TTSListBean) result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_audio_select);
        ButterKnife.bind(this);
        // Runs after bind, so viewpager and viewpagertab are non-null by then.
        onInitComplete();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ScreenUtils.stopAudio();
    }
}
