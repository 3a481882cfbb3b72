/*
 * Screen for a VIP activity campaign with comment, join and skip actions. Join opens a photo
 * picker with compression forced, and the picked path goes from PhotoSelectCallback to
 * uploadPhoto. From there UploadCallback submits the URL and JoinResponseListener ends loading and
 * may show the server's message. Skip stores a closed flag in ConfigStore and finishes. The title
 * comes from the activity_name extra filled in by ARouter injection.
 */
package com.aldatro.video.ui.vip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.utils.ScreenUtils;

import files.FileNameUtils;

import config.ConfigStore;

import com.alibaba.android.arouter.launcher.ARouter;
import util.StatusBarUtils;

import upload.ImageUploader;
import picker.CropConfig;

@SuppressLint("NonConstantResourceId")
@Route(path = "/ui/home/VipActivity")
public class VipActivity extends JFTBaseActivity {
    /**
     * These three views are assigned by VipActivity_ViewBinding when ButterKnife.bind runs in
     * onCreate.
     */
    @BindView(R.id.activity_title)
    TextView activityTitle;
    @BindView(R.id.bt_comment)
    Button jumpToComment;
    @BindView(R.id.bt_join)
    Button joinActivity;

    @Autowired(name = "activity_name")
    String activityName;

    private void onCommentClick(View view) {
        // launch routes to this class's own path, so a new VipActivity is opened.
        launch(this);
    }

    private void onJoinClick(View view) {
        // The picker is opened through ScreenUtils with compressPhoto as the config hook and
        // PhotoSelectCallback receiving the result.
        ScreenUtils.openPickerWithConfigPermission(this, 1, false, VipActivity::compressPhoto, new PhotoSelectCallback(this));
    }

    /** The photo is uploaded compressed, as PhotoSelectCallback reads it; no original-image choice skips that. */
    private static void compressPhoto(CropConfig config) {
        config.setCompress(true);
        config.setOriginalEnabled(false);
    }

    private void onSkipClick(View view) {
        // The opt-out is recorded in ConfigStore before the screen closes.
        ConfigStore.getInstance().putBoolean("activity_closed_20221112", true);
        finish();
    }
    @Override
    public void initLoading() {
        super.initLoading();
        // The title shows activityName as injected from the activity_name extra, or its default
        // when the extra is missing.
        activityTitle.setText(activityName);
        jumpToComment.setOnClickListener(this::onCommentClick);
        joinActivity.setOnClickListener(this::onJoinClick);
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTopBarColor(R.color.black);
        ((TextView) findViewById(R.id.tv_left)).setTextColor(getResources().getColor(R.color.white));
        StatusBarUtils.setLightMode(false, this);
        TextView rightTextView = getRightTextView();
        // The skip button is wired only when the base class provides a right text view.
        if (rightTextView != null) {
            showRightTextColor(R.color.white);
            rightTextView.setVisibility(View.VISIBLE);
            rightTextView.setText("不参与");
            rightTextView.setOnClickListener(this::onSkipClick);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_activity);
        // Binding runs after setContentView because ButterKnife looks the views up in the inflated
        // layout.
        ButterKnife.bind(this);
    }

    public static void launch(Context context) {
        ARouter.getInstance().build("/ui/home/VipActivity").navigation(context);
    }

    private void uploadPhoto(String photo) {
        // Loading is shown before the upload starts; UploadCallback on failure or
        // JoinResponseListener on reply dismisses it.
        postLoadingState(TimelineEditHandler.LoadingType.NONE);
        // The remote key is the android/activity/ prefix plus a name FileNameUtils.getSafeName
        // derives from the local path.
        ImageUploader.getInstance().upload(this, "android/activity/" + FileNameUtils.getSafeName(photo), photo, new UploadCallback(this));
    }

    // Lets the photo picker callback start the upload of the picked photo.
    static void uploadPhotoFor(VipActivity activity, String photo) {
        activity.uploadPhoto(photo);
    }
}
