// Stand-in for Huawei HMS Audio Editor Kit (not served): the editor screen is a host program, so
// this is plain: it lists the project's files and offers Export (the file as it is) and Close.
package com.huawei.hms.audioeditor.ui.editor.clip;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.hms.audioeditor.sdk.HuaweiAudioEditor;
import com.huawei.hms.audioeditor.ui.api.HAEUIManager;

import java.io.File;

public class AudioClipsActivity extends Activity {
    private HuaweiAudioEditor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editor = HAEUIManager.getInstance().openEditor();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        StringBuilder text = new StringBuilder("Audio editor (plain stand-in)\n");
        for (String file : editor.getFiles()) {
            text.append(new File(file).getName()).append('\n');
        }
        TextView files = new TextView(this);
        files.setText(text);
        layout.addView(files);
        Button export = new Button(this);
        export.setText("Export");
        export.setEnabled(!editor.getFiles().isEmpty());
        export.setOnClickListener(v -> HAEUIManager.getInstance().exportProject(editor));
        layout.addView(export);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        layout.addView(close);
        setContentView(layout);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
