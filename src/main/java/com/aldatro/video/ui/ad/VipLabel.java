/*
 * Inflates the layout_vip controls into itself and forwards taps on them to a Callback. The ad
 * area, close, jump and VIP views each call one Callback method, and do nothing when no listener
 * is set. Only the constructor taking a Callback sets the listener, so instances made from XML
 * attributes ignore taps. The jump and VIP buttons are hidden when their UserSession flag is off.
 */
package com.aldatro.video.ui.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.douchuangzuo.ttcreate.R;

import util.UserSession;

public class VipLabel extends LinearLayout {

    public interface Callback {
        void close();
        void onAdClicked();
        void onJumpClicked();
        void onVipClicked();
    }
    private Callback listener;
    public VipLabel(Context context, Callback listener) {
        super(context);
        this.listener = listener;
        init(context);
    }

    public VipLabel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VipLabel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * With attachToRoot true, inflate adds the layout under this view and returns this view, so
     * each findViewById below searches the inflated tree.
     */
    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_vip, this, true);
        view.findViewById(R.id.rl_ad_main).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        });
        view.findViewById(R.id.v_close).setOnClickListener(this::onCloseClicked);
        View v = view.findViewById(R.id.ll_jump);
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onJumpClicked();
                }
            }
        });
        View v2 = view.findViewById(R.id.ll_vip);
        v2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVipClicked();
                }
            }
        });
        // INVISIBLE rather than GONE keeps the hidden button's space, so the other controls stay
        // where they are.
        if (!UserSession.getInstance().isVipRemoveAdsShown()) {
            v2.setVisibility(INVISIBLE);
        }
        if (!UserSession.getInstance().hasDoubleConfirm()) {
            v.setVisibility(INVISIBLE);
        }
    }

    private void onCloseClicked(View v) {
        if (listener != null) {
            listener.close();
        }
    }
}
