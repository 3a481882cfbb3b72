/*
 * Shows a chooser with three buttons: audio library, text to audio, and cancel. Both screens are
 * started for a result with request code 10012. A result code of 200 from either one is passed
 * back with its data to the caller, and then this chooser closes.
 */
package com.aldatro.video.ui.editor.music;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alibaba.android.arouter.launcher.ARouter;
import com.base.basemodule.activity.BaseAbstractActivity;
import com.douchuangzuo.ttcreate.R;

public class EmptyAudioSelectBridgeActivity extends BaseAbstractActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so a 200 from any started screen is passed back, while
        // any other result code leaves the chooser open.
        if (resultCode == 200) {
            setResult(200, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_audio_type);
        Button library = (Button) findViewById(R.id.library);
        Button textToAudio = (Button) findViewById(R.id.textToAudio);
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        library.setOnClickListener(this::openAudioSelect);
        textToAudio.setOnClickListener(this::openTextToAudio);
        btnCancel.setOnClickListener(this::onCancel);
    }

    private void onCancel(View v) {
        finish();
    }

    private void openAudioSelect(View v) {
        ARouter.getInstance().build("/ui/editor/AudioSelectActivity").withInt("selectedType", 0).withInt("selectFrom", 0).withTransition(com.luck.picture.lib.R.anim.picture_anim_up_in, 0).navigation(EmptyAudioSelectBridgeActivity.this, 10012);
    }

    private void openTextToAudio(View v) {
        ARouter.getInstance().build("/ui/same/MultTextAudioActivity").withInt("fromIntent",1).navigation(EmptyAudioSelectBridgeActivity.this, 10012);
    }
}
