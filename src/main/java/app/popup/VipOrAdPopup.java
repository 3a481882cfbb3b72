/*
 * Bottom popup that lets the user choose between watching an ad and buying VIP, or cancelling.
 * Both choices dismiss the popup before calling the listener. Cancel and a background tap only
 * dismiss. A translucent mask color is applied to the background view while views are being found.
 */
package app.popup;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.douchuangzuo.ttcreate.R;

public class VipOrAdPopup extends BasePopup {

    private Button buyVipButton, lookAdButton, cancelButton;

    /**
     * Assigned after the base constructor has bound the click handlers; the anonymous classes read
     * it only when tapped, so they see the assigned value.
     */
    private VipOrAdListener listener;

    public VipOrAdPopup(Context context, VipOrAdListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_vip_or_ad;
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    @Override
    protected void onViewReady() {

    }

    @Override
    protected void bindListeners() {
        lookAdButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onLookAd();
                }
            }
        });

        buyVipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onBuyVip();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void findViews(View root) {
        buyVipButton = (Button) root.findViewById(R.id.btnBuyVip);
        cancelButton = (Button) root.findViewById(R.id.btnCancel);
        lookAdButton = (Button) root.findViewById(R.id.btnLookAd);
        // bgView already exists by the time findViews runs, so the mask color set here is kept.
        setMaskColor(Color.parseColor("#7F000000"));
    }

    public interface VipOrAdListener {
        void onLookAd();
        void onBuyVip();
    }
}
