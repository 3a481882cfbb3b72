/*
 * A singleton that asks for an export name in a dialog and passes the name to a listener. export
 * reads the isNotFirstExport flag and an expiry check on the isOutOfExportTime key. When both
 * hold, confirming first shows a rewarded ad and delivers the name when the ad closes; otherwise
 * the name goes out at once and isNotFirstExport is set. The dialog lives in a field, so
 * defaultName reads the most recently built dialog, and each export call replaces it.
 */
package media;

import android.text.TextUtils;
import android.view.View;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.widget.ExitInputDialog;

import config.ConfigStore;

import util.KeyboardUtils;
import util.UserSession;

public class ExportHelper {

    private ExitInputDialog dialog;

    /**
     * An empty entry falls back to the current time in milliseconds as the name.
     */
    private String defaultName() {
        String name = dialog.getContent();
        if (TextUtils.isEmpty(name)) {
            name = String.valueOf(System.currentTimeMillis());
        }
        return name;
    }

    public static ExportHelper getInstance() {
        return InstanceHolder.instance;
    }

    public interface OnExportListener {
        void onExported(String name);
    }

    public void export(String id, JFTBaseActivity context, OnExportListener listener) {
        boolean isNotFirstExport = ConfigStore.getInstance().getBoolean("isNotFirstExport");
        boolean isOutOfExportTime = KeyboardUtils.isExpired("isOutOfExportTime");
        // isShowAd also needs context.isAdEnabled(). It sets only the dialog mode and button
        // label; the confirm path below tests only the two flags.
        boolean isShowAd = isNotFirstExport && isOutOfExportTime && context.isAdEnabled();
        dialog = new ExitInputDialog(context, new ExitInputDialog.InputCallback() {
            @Override
            public void sure(String content) {

                // In the ad path the dialog is dismissed before the ad. An empty id falls back to
                // the export ad id resource. Closing or verifying the reward each store the
                // current time under isOutOfExportTime; isNotFirstExport is not changed here.
                if (isNotFirstExport && isOutOfExportTime) {
                    dialog.dismiss();
                    context.showRewardAd(new JFTBaseActivity.RewardCallback() {
                        @Override
                        public void onRewardClosed() {
                            if (listener != null) {
                                listener.onExported(defaultName());
                            }
                            ConfigStore.getInstance().putLong("isOutOfExportTime", System.currentTimeMillis());
                        }

                        @Override
                        public void onRewardVerified(Object val) {
                            ConfigStore.getInstance().putLong("isOutOfExportTime", System.currentTimeMillis());
                        }
                    }, TextUtils.isEmpty(id) ? context.getResources().getString(R.string.tt_ad_codeId_export) : id);
                } else {
                    // The name is read before the dismiss, and isNotFirstExport is stored only
                    // when a listener is present.
                    String name = defaultName();
                    dialog.dismiss();
                    if (listener != null) {
                        ConfigStore.getInstance().putBoolean("isNotFirstExport", true);
                        listener.onExported(name);
                    }
                }
            }

            @Override
            public void cancel() {

            }
        }, ExitInputDialog.DialogMode.INPUT, isShowAd);
        dialog.setUpVipClickListener(v -> checkExportPermission(context, v));
        dialog.setSureText(context.getResources().getString(isShowAd ? R.string.ad_export : R.string.me_output))
                .setContentHint(context.getResources().getString(R.string.hint_input_output_name))
                .setTitleCaption(context.getResources().getString(R.string.title_output_name))
        ;
        dialog.show();
    }

    /**
     * A user who is not logged in is sent to login first; a logged-in non-VIP user is sent to the
     * VIP purchase screen; a VIP user gets no action.
     */
    private static void checkExportPermission(JFTBaseActivity context, View v) {
        if (!context.isLoggedIn()) {
            context.login(true);
            return;
        }
        if (!UserSession.getInstance().isVip()) {
            context.showVipPurchase("ExportHelper");
            return;
        }
    }

    private ExportHelper() {
    }

    /**
     * The instance is created on the first getInstance call, when this holder class is
     * initialized, and JVM class initialization runs only once.
     */
    private static final class InstanceHolder {
        static final ExportHelper instance = new ExportHelper();
    }
}
