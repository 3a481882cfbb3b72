/*
 * Inflates a tip layout into this LinearLayout and reports taps on its tv_tips text through an
 * optional OnTipClickListener.
 */
package com.aldatro.video.ui.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.douchuangzuo.ttcreate.R;

public class VipTipView extends LinearLayout {

    private OnTipClickListener callback;

    public VipTipView(Context context) {
        super(context);
        initView();
    }

    public VipTipView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VipTipView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Every constructor calls this, so the layout and its click handler are in place before any
     * caller can set a callback.
     */
    private void initView(){
        inflate(getContext(), R.layout.layout_vip_tip, this);
        findViewById(R.id.tv_tips).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is read at tap time, so a listener set or cleared later still takes
                // effect; with none set, the tap is ignored.
                if(callback!=null){
                    callback.onTipClick();
                }
            }
        });

    }

    public void setCallback(OnTipClickListener callback) {
        this.callback = callback;
    }

    public interface OnTipClickListener {
        void onTipClick();
    }

}
