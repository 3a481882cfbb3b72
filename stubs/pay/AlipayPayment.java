package pay;

import android.app.Activity;
import android.widget.Toast;

/*
 * Stand-in for the Alipay payment SDK side of the app's Alipay wrapper: the SDK's pay task and
 * the Alipay app or web cashier it opens can't be had here, so the payment never completes.
 * start() reports it to the paying activity as not paid, the way the cashier reports one the user
 * left; the VIP state is not touched (only a confirmed payment may change it).
 */
public class AlipayPayment {
    private final Activity activity;
    private final String orderString;

    public AlipayPayment(Activity activity, String orderString) {
        this.activity = activity;
        this.orderString = orderString;
    }

    /** Hands the signed order to the cashier; here it answers at once that nothing was paid. */
    public void start() {
        if (activity == null || orderString == null || orderString.isEmpty()) {
            return;
        }
        activity.runOnUiThread(() -> Toast.makeText(activity, "支付未完成", Toast.LENGTH_SHORT).show());
    }
}
