/*
 * Shows one screen by running the base activity's creation steps first and then inflating its
 * layout.
 */
package com.aldatro.video.douyinapi;

import android.os.Bundle;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;

public class DouYinEntryActivity extends JFTBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dou_yin_entry);
    }
}
