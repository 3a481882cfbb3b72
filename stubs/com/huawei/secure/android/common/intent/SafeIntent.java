// Stand-in for Huawei SafeIntent (com.huawei.secure.android.common.intent, not served): an Intent
// wrapper that tells whether its extras can be read.
package com.huawei.secure.android.common.intent;

import android.content.Intent;

public class SafeIntent extends Intent {
    public SafeIntent(Intent intent) {
        super(intent == null ? new Intent() : intent);
    }

    /** True when reading the extras fails, i.e. the intent carries a malformed bundle. */
    public boolean hasIntentBomb() {
        try {
            getStringExtra("ANYTHING");
            return false;
        } catch (Throwable e) {
            return true;
        }
    }
}
