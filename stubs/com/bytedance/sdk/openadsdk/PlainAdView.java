// Stand-in for the ByteDance/Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): a plain ad
// service that lets the flows run (ads load, show and close; callbacks on the main looper).
// The view every plain ad shows: a grey box with the word "广告" (ad).
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

class PlainAdView extends TextView {
    PlainAdView(Context context) {
        super(context);
        setText("广告");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
    }
}
