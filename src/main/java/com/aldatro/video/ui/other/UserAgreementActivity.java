/*
 * Login gate that requires the user agreement to be accepted before login starts. Tapping the tick
 * image toggles checked. Tapping login proceeds at once when checked; otherwise it shows an
 * agreement dialog, created on first use, whose agree button also proceeds. proceedLogin sets a
 * cache flag, starts login through LoginHelper with toRecharge, and finishes the screen. Both back
 * paths post a login-fail event, a login-success event closes the screen, and the agreement and
 * privacy links open the web route with the matching URL.
 */
package com.aldatro.video.ui.other;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.RefreshLoginFailRelatedViewEvent;
import com.aldatro.video.model.RefreshLoginSuccessRelatedViewEvent;
import com.aldatro.video.widget.UserAgreementDialog;

import org.greenrobot.eventbus.EventBus;

import vip.LoginHelper;

import util.StatusBarUtils;

@SuppressLint("NonConstantResourceId")
@Route(path = "/ui/other/UserAgreementActivity")
public class UserAgreementActivity extends JFTBaseActivity {
    @BindView(R.id.tv_login)
    TextView loginBtn;
    @BindView(R.id.im_check)
    ImageView checkImageView;
    @BindView(R.id.tv_agreement)
    TextView tvAgreement;
    @BindView(R.id.tv_privacy)
    TextView tvPrivacy;

    @Autowired(name = "tag_to_recharge")
    public boolean toRecharge;

    /**
     * Starts false each time the activity is created; only toggleCheck changes it.
     */
    private boolean checked = false;
    /**
     * Created on the first login tap made without the tick, then reused on later taps.
     */
    private UserAgreementDialog loginDialog;

    private void bindCheckListener() {
        checkImageView.setOnClickListener(this::toggleCheck);
    }

    private void toggleCheck(View view) {
        checked = !checked;
        // setSelected copies checked onto the image so its drawn state matches the flag.
        checkImageView.setSelected(checked);
    }

    private void proceedLogin() {
        // The "has_login_to_new_page3" flag is written before login starts. The finish call that
        // follows closes this screen whatever the login result turns out to be.
        getCacheManager().putBoolean("has_login_to_new_page3", true);
        LoginHelper.getInstance().login(toRecharge);
        finish();
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTitleColor(R.color.white);
        StatusBarUtils.setLightMode(false,this);
        setTitle(getResources().getString(R.string.activity_login_title));
    }

    @Override
    public void backPressed(View view) {
        super.backPressed(view);
        // Leaving this way without logging in is reported to EventBus subscribers as a login
        // failure.
        EventBus.getDefault().post(new RefreshLoginFailRelatedViewEvent());
    }

    @Override
    public void handEvent(BaseEvent event) {
        super.handEvent(event);
        // Other event types get only the base class handling.
        if (event instanceof RefreshLoginSuccessRelatedViewEvent) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The system back key posts the same failure event as backPressed.
        EventBus.getDefault().post(new RefreshLoginFailRelatedViewEvent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        ButterKnife.bind(this);
        // The listener is attached after ButterKnife.bind because checkImageView is null until
        // then.
        bindCheckListener();
    }

    @Override
    @OnClick({R.id.tv_login, R.id.tv_agreement, R.id.tv_privacy})
    public void onViewClick(View view) {
        super.onViewClick(view);
        switch (view.getId()) {
            case R.id.tv_login:
                if (checked) {
                    proceedLogin();
                } else {
                    // The dialog and its listener are built only once; later taps just show the
                    // same dialog again.
                    if (loginDialog == null) {
                        loginDialog = new UserAgreementDialog(this, R.style.WeslyDialog);
                        loginDialog.setListener(new UserAgreementDialog.AgreementListener() {
                            @Override
                            public void onDisagree() {
                                loginDialog.dismiss();
                            }

                            @Override
                            public void onAgree() {
                                loginDialog.dismiss();
                                // Agreeing in the dialog goes straight to login without setting
                                // checked, so the tick image stays unticked.
                                proceedLogin();
                            }
                        });
                    }
                    loginDialog.show();
                }
                break;
            case R.id.tv_agreement:
                // Opens the web route with the agreement URL resource, using the link's own text
                // as the page title.
                ARouter.getInstance().build("/ui/other/WebActivity")
                        .withString("loadUrl", getResources().getString(R.string.agreement_url))
                        .withString("title", tvAgreement.getText().toString())
                        .navigation();
                break;
            // This is the last case, so it needs no break. Ids other than these three get only the
            // base handling.
            case R.id.tv_privacy:
                /* 隐私政策 */
                ARouter.getInstance().build("/ui/other/WebActivity")
                        .withString("loadUrl", getResources().getString(R.string.privacy_url))
                        .withString("title", tvPrivacy.getText().toString())
                        .navigation();
        }

    }
}
