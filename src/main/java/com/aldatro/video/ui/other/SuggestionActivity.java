/*
 * Screen that collects free text as a suggestion, or as a report when type is non-zero; type picks
 * the title, hint and closing toast. onCreate inflates the layout and binds the views. initLoading
 * uses btnSubmit, so ButterKnife.bind must have run before it. The submit button checks that the
 * text is not empty and passes it to activityHelper.submitFeedback. onLoginResponse then shows the
 * matching toast and finishes the screen.
 */
package com.aldatro.video.ui.other;

import request.RequestParams;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;

import app.model.ApiResponse;

import util.MainHandler;
import util.StatusBarUtils;

@Route(path = "/ui/other/FeedbackActivity")
public class SuggestionActivity extends JFTBaseActivity {
    @Autowired(name = "type_suggestion")
    public int type = 0; //当type不为0时，是举报界面

    @BindView(R.id.et_feed_content)
    EditText etFeedContent;
    @BindView(R.id.btn_submit)
    Button btnSubmit;

    @Override
    public void initLoading() {
        super.initLoading();
        // The submit button runs onBackButtonClick, which checks the text and sends it.
        btnSubmit.setOnClickListener(this::onBackButtonClick);
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTitleColor(R.color.white);
        StatusBarUtils.setLightMode(false,this);
        setTitle(type == 0 ? getResources().getString(R.string.set_suggestion) : "举报");
        etFeedContent.setHint(type == 0 ? "请给出您的宝贵建议" : "请描述您的举报场景及内容");
    }

    @Override
    public void onLoginResponse(ApiResponse response) {
        super.onLoginResponse(response);
        showToast(type == 0 ? "感谢您的建议，谢谢！" : "收到您的举报，我们会尽快核实并处理");
        // finish is posted to the main thread 800 ms later instead of being called straight away.
        MainHandler.getInstance().postOnMainDelayed(this::finish, 800L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ButterKnife.bind(this);
    }

    private void onBackButtonClick(View view) {

        String content = etFeedContent.getText().toString();
        // TextUtils.isEmpty is true only for null or zero-length text, so text made only of spaces
        // is still sent.
        if (TextUtils.isEmpty(content)) {
            showToast("请先输入内容");
            return;
        }
        activityHelper.submitFeedback(content,new RequestParams(true,false,this));
    }
}
