// Stand-in for the ByteDance/Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): a plain ad
// service that lets the flows run (ads load, show and close; callbacks on the main looper).
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }
}
