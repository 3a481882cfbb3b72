/*
 * Shows a centered dialog, 300dp wide, on a white background with 12dp rounded corners, asking the
 * user to accept the service agreement and privacy policy. The constructor inflates the layout,
 * makes this dialog the single click handler for four text views, and sizes the window. onClick
 * opens the matching web page through an ARouter route for the two document links. It forwards
 * agree and disagree taps to the PolicyListener given through setListener. The dialog never
 * dismisses itself, so the listener decides what follows a choice.
 */
package com.aldatro.video.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.douchuangzuo.ttcreate.R;

import display.DensityUtils;

public class PolicyAgreementDialog extends Dialog implements View.OnClickListener {

    private TextView serviceAgreementText;
    private TextView privacyPolicyText;
    private TextView disagreeButton;
    private TextView agreeButton;
    private Context context;
    private PolicyListener listener;

    /**
     * Builds a solid-color rounded rectangle. cornerRadius is in pixels, so callers convert from
     * dp first, as init does for 12dp.
     */
    public static GradientDrawable createBackground(int color, int cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    public PolicyAgreementDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    /**
     * setContentView must come before the findViewById calls, because the dialog searches only its
     * content view.
     */
    private void init(Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.agreement_layout, null);
        GradientDrawable background = createBackground(this.context.getResources().getColor(R.color.white), DensityUtils.dpToPx(getContext(), 12.0F));
        layout.setBackgroundDrawable(background);
        setContentView(layout);

        serviceAgreementText = findViewById(R.id.tv_service_agreement);
        privacyPolicyText = findViewById(R.id.tv_privacy_policy);
        disagreeButton = findViewById(R.id.tv_disagree);
        agreeButton = findViewById(R.id.tv_agree);

        serviceAgreementText.setOnClickListener(this);
        privacyPolicyText.setOnClickListener(this);
        disagreeButton.setOnClickListener(this);
        agreeButton.setOnClickListener(this);

        configureWindow();

        // The back key and taps outside are both ignored, so the two buttons, through the
        // listener, are the only way forward.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void configureWindow() {
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = DensityUtils.dpToPx(getContext(), 300.0F);
        window.setAttributes(params);
    }

    public void setListener(PolicyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_service_agreement:
                // Both document links use the same route and differ only in the URL and title
                // string resources passed as extras.
                com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/ui/other/WebActivity")
                        .withString("loadUrl", getContext().getResources().getString(R.string.agreement_url))
                        .withString("title", getContext().getResources().getString(R.string.service_agreement))
                        .navigation();
                break;
            case R.id.tv_privacy_policy:
                com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/ui/other/WebActivity")
                        .withString("loadUrl",getContext().getResources().getString(R.string.privacy_url))
                        .withString("title",getContext().getResources().getString(R.string.privacy_policy))
                        .navigation();
                break;
            case R.id.tv_disagree:
                // With no listener set, the tap does nothing and the dialog stays open.
                if (listener != null) {
                    listener.onDisagree();
                }
                break;
            case R.id.tv_agree:
                if (listener != null) {
                    listener.onAgree();
                }
                break;
        }
    }

    @Override
    public void show() {
        super.show();
    }

    public interface PolicyListener {
        void onDisagree();
        void onAgree();
    }
}
