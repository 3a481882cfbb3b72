/*
 * Loading dialog with no dimmed backdrop that plays a GIF through Glide, an optional tip line and
 * an optional cancel card. Each show() reveals a close icon two seconds later. When the context is
 * a JFTBaseActivity, the close icon clears that activity's handler, cancels every RequestManager
 * request and clears MainHandler callbacks before dismissing, so it stops work well beyond this
 * dialog. The showMessage overloads display the dialog only while the context is an Activity that
 * is neither finishing nor destroyed.
 */
package com.aldatro.video.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.base.basemodule.activity.BaseAbstractActivity;
import com.bumptech.glide.Glide;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;

import app.network2.RequestManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import util.MainHandler;

public class LoadingDialog extends Dialog{
    private TextView tipsText;
    private ImageView closeImage;
    private ImageView loadingImage;
    public TextView cancelText;

    private CardView cancelCard;

    private Context context;

    public LoadingDialog(@NonNull Context context) {
        super(context, R.style.LoadingDialogStyle);
        this.context = context;
        initView(context);
    }

    private void initView(Context context){
        View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
        tipsText = view.findViewById(R.id.tv_tips);
        closeImage = view.findViewById(R.id.iv_close);
        loadingImage = view.findViewById(R.id.iv_loading);
        cancelCard = view.findViewById(R.id.cv_cancel);
        cancelText = view.findViewById(R.id.tv_cancel);

        // Caching the GIF on disk lets later loading dialogs load the same animation without
        // decoding the resource again.
        RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(getContext()).asGif().load(R.drawable.tools_loading).apply(requestOptions).into(loadingImage);
        setContentView(view);
        setCancelable(true);

        closeImage.setOnClickListener(view1-> onCloseClick(context, view1));
        // A dim amount of zero leaves the content behind the dialog undimmed.
        getWindow().getAttributes().dimAmount = 0.0f;
    }

    private void onCloseClick(Context context, View view){
        if(context instanceof JFTBaseActivity){
            // removeCallbacksAndMessages(null) drops every pending callback and message on the
            // activity's handler, not only those tied to this dialog.
            BaseAbstractActivity activity = (JFTBaseActivity) context;
            try{
                activity.handler.removeCallbacksAndMessages(null);
                RequestManager.getInstance().cancelAll();
                MainHandler.getInstance().removeAllCallbacks();
            }catch (Exception e){
                // cleanup failures are ignored, the dialog is dismissed anyway
            }
        }
        // Reached for every context type and after any cleanup exception, so the close icon always
        // dismisses.
        dismiss();
    }

    private void showCloseButton() {
        closeImage.setVisibility(View.VISIBLE);
    }

    public void setCancelListener(View.OnClickListener listener){
        cancelCard.setOnClickListener(listener);
    }

    public void showMessage(String tips) {
        if(context == null){
            return;
        }

        // only shown while attached to a live activity
        if(!(context instanceof Activity) || ((Activity) context).isFinishing() || ((Activity) context).isDestroyed()){
            return;
        }

        // A null or empty tip hides the tip line instead of showing an empty label.
        if(tipsText != null && !TextUtils.isEmpty(tips)){
            tipsText.setVisibility(View.VISIBLE);
            tipsText.setText(tips);
        }else{
            if(tipsText != null){
                tipsText.setVisibility(View.GONE);
            }
        }
        show();
    }

    public void showMessage(String tips, boolean showCancel) {
        if(context == null){
            return;
        }

        // The cancel card's visibility is set before the liveness check, so it changes even when
        // the dialog is not shown.
        cancelCard.setVisibility(showCancel ? View.VISIBLE : View.GONE);

        // only shown while attached to a live activity
        if(!(context instanceof Activity) || ((Activity) context).isFinishing() || ((Activity) context).isDestroyed()){
            return;
        }

        if(tipsText != null && !TextUtils.isEmpty(tips)){
            tipsText.setVisibility(View.VISIBLE);
            tipsText.setText(tips);
        }else{
            if(tipsText != null){
                tipsText.setVisibility(View.GONE);
            }
        }
        show();
    }

    @Override
    public void show() {
        super.show();
        if(closeImage != null){
            // Each show posts a new reveal after 2000 ms, and nothing hides the icon again, so
            // once revealed it stays visible for later shows.
            closeImage.postDelayed(()-> showCloseButton(), 2000L);
        }
    }
}
