/*
 * A dialog that previews a shared file and reports button presses to an optional ShareCallback.
 * The constructor inflates the layout, makes the dialog non-cancelable and wires four click
 * handlers. showWithImage() fills the preview and then shows the dialog: it loads a thumbnail for
 * image and video files and shows the file name for anything else. The cancel and ok handlers
 * notify the callback and then dismiss, the open-with handler dismisses first, and the close icon
 * only dismisses.
 */
package com.aldatro.video.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.douchuangzuo.ttcreate.R;

import files.FileNameUtils;
import app.network2.ImageLoader;
import media.MediaFileUtils;

public class ShareVideoDialog extends Dialog {
    private ImageView avatarView;
    private ImageView closeView;
    private TextView negButton;
    private TextView posButton;
    private TextView wechatButton;
    private TextView nameView;
    private ShareCallback callback;
    private FrameLayout bannerContainer;

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.share_video_dialog, null);

        avatarView = view.findViewById(R.id.riv_touxiang);
        closeView = view.findViewById(R.id.iv_close);
        negButton = view.findViewById(R.id.btn_neg);
        posButton = view.findViewById(R.id.btn_pos);
        nameView = view.findViewById(R.id.tv_name);
        wechatButton = view.findViewById(R.id.btn_wechat);
        bannerContainer = view.findViewById(R.id.banner_container);

        setContentView(view);
        // Back presses and outside touches do not cancel; the dialog closes only through its
        // buttons or dismiss().
        setCancelable(false);


        negButton.setOnClickListener(this::onCancelClick);
        posButton.setOnClickListener(this::onOkClick);
        closeView.setOnClickListener(this::onCloseClick);
        wechatButton.setOnClickListener(this::onWechatClick);
    }

    /**
     * Only cancel() and ok() must be implemented; onWechat() forwards to onOpen(), which does
     * nothing unless overridden.
     */
    public interface ShareCallback {
        void cancel();

        void ok();

        /** The open-with button; listeners that name it onOpen get the call there. */
        default void onWechat() {
            onOpen();
        }

        default void onOpen() {
        }

    }

    private void onCancelClick(View view) {
        if (callback != null) {
            callback.cancel();
        }
        dismiss();
    }

    private void onOkClick(View view) {
        if (callback != null) {
            callback.ok();
        }
        dismiss();
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    /**
     * Unlike the other handlers, this one dismisses before calling back.
     */
    private void onWechatClick(View view) {
        dismiss();
        if (callback != null) {
            callback.onWechat();
        }
    }

    /**
     * Gives callers the banner_container view so they can fill it after construction.
     */
    public FrameLayout getBannerContainer() {
        return bannerContainer;
    }

    public ShareVideoDialog(@NonNull Context context) {
        super(context, R.style.NobackDialog);
        initView(context);
    }

    public void setCallback(ShareCallback callback) {
        this.callback = callback;
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext() until an Activity turns up. Returns
     * null when the chain ends without one, as with an application context.
     */
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private String imageUrl;

    /**
     * Returns without showing when the host Activity is already destroyed. When no Activity is
     * found in the chain at all, the dialog is still shown.
     */
    public void showWithImage(String url) {
        this.imageUrl = url;
        if (getContext() == null) {
            return;
        }
        Activity activity = findActivity(getContext());
        if (activity != null && activity.isDestroyed()) {
            return;
        }
        if (avatarView != null) {
            // Image and video paths get a thumbnail, with img_default as placeholder and error
            // image. Any other path hides the thumbnail and shows only the file name.
            if ((MediaFileUtils.isVideoFile(url) || MediaFileUtils.isImageFile(url))) {
                ImageLoader.load(getContext(), avatarView, url, R.drawable.img_default, R.drawable.img_default);
            } else {
                avatarView.setVisibility(View.GONE);
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(FileNameUtils.getFileName(url));
            }

        }

        show();
    }
}
