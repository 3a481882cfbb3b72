/*
 * Shows an agreement prompt that cannot be cancelled. Its text view joins a fixed sentence with
 * two tappable, underlined document titles separated by a connector character. init inflates the
 * layout on a white rounded background, routes the agree and disagree buttons to this dialog's
 * onClick, builds the spanned text, and then centers the window at 300dp wide. Tapping a title
 * opens its web page through an ARouter route, while agree and disagree are forwarded to an
 * AgreementListener. Most span strings and colors are read through getLocalizedResources, which
 * resets the context's resource configuration on each call.
 */
package com.aldatro.video.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.douchuangzuo.ttcreate.R;

import display.DensityUtils;

public class UserAgreementDialog extends Dialog implements View.OnClickListener {
    private TextView agreementText;
    private TextView agreeButton;
    private TextView disagreeButton;
    private Context context;
    private AgreementListener listener;

    /**
     * Builds the text in order. setText writes the lead sentence, then three spans are appended,
     * so the result reads as sentence, agreement title, connector, privacy title.
     */
    @SuppressLint("ResourceAsColor")
    private void setupAgreementText() {
        agreementText.setText("为保障你的合法权益, 请先阅读并同意");

        SpannableString userAgreementSpan = new SpannableString("用户服务协议");
        // The clickable range 0 to 6 covers exactly the six characters of this title, so the
        // bounds must match the title's length.
        userAgreementSpan.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                com.alibaba.android.arouter.launcher.ARouter.getInstance()
                        .build("/ui/other/WebActivity")
                        .withString("loadUrl", getLocalizedResources().getString(R.string.agreement_url))
                        .withString("title", "用户服务协议")
                        .navigation();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        }, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        userAgreementSpan.setSpan(new ForegroundColorSpan(getLocalizedResources().getColor(R.color.primary)), 0, userAgreementSpan.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        SpannableString connecterSpan = new SpannableString("和");
        // The connector gets a ClickableSpan with an empty onClick and underlining turned off.
        // Tapping it therefore does nothing, and it is drawn plainly in the hint color set next.
        connecterSpan.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(@NonNull View widget) {
            }
        }, 0, connecterSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        connecterSpan.setSpan(new ForegroundColorSpan(getLocalizedResources().getColor(R.color.text_hint)), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        SpannableString appraiseSpan = new SpannableString("隐私保护政策");
        // Unlike the first title, this span also sets the paint color from primaryColor while
        // drawing, on top of the primary-color span applied next.
        appraiseSpan.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                com.alibaba.android.arouter.launcher.ARouter.getInstance()
                        .build("/ui/other/WebActivity")
                        .withString("loadUrl", getLocalizedResources().getString(R.string.privacy_url))
                        .withString("title", "隐私保护政策")
                        .navigation();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getLocalizedResources().getColor(R.color.primaryColor));
                ds.setUnderlineText(true);
            }
        }, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        appraiseSpan.setSpan(new ForegroundColorSpan(getLocalizedResources().getColor(R.color.primary)), 0, appraiseSpan.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        agreementText.append(userAgreementSpan);
        agreementText.append(connecterSpan);
        agreementText.append(appraiseSpan);
        // ClickableSpan taps reach their onClick only when the text view uses LinkMovementMethod.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static GradientDrawable createBackground(int color, int cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    public UserAgreementDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    /**
     * Views are looked up only after setContentView, and setupAgreementText needs agreementText
     * already bound.
     */
    private void init(Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.user_agreement_dialg, null);
        GradientDrawable background = createBackground(this.context.getResources().getColor(R.color.white), DensityUtils.dpToPx(getContext(), 12.0F));
        layout.setBackgroundDrawable(background);
        setContentView(layout);

        agreementText = findViewById(R.id.tv_ua);
        agreeButton = findViewById(R.id.tv_agree);
        disagreeButton = findViewById(R.id.tv_disagree);

        agreeButton.setOnClickListener(this);
        disagreeButton.setOnClickListener(this);

        setupAgreementText();
        configureWindow();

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

    // Resets the resources' configuration to defaults before returning them
    public Resources getLocalizedResources() {
        Resources resources = context.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    public void setListener(AgreementListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // With no listener set, the tap does nothing and the dialog stays open, since it
            // cannot be cancelled.
            case R.id.tv_agree:
                if (listener != null) {
                    listener.onAgree();
                }
                break;
            case R.id.tv_disagree:
                if (listener != null) {
                    listener.onDisagree();
                }
                break;
        }
    }

    @Override
    public void show() {
        super.show();
    }

    public interface AgreementListener {
        void onAgree();
        void onDisagree();
    }
}
