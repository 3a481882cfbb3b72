/*
 * Completes an intro/outro-style export: on success in the tail category, the screen returns the
 * exported file path to its caller and closes.
 */
package com.aldatro.video.ui.template;

import android.content.Intent;

import app.editor.ExportManager;

class TailExportCallback implements ExportManager.ExportCallback {
    final TemplateActivity activity;

    TailExportCallback(TemplateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String finalPath) {
        // Any other category leaves the screen open, so the result is neither set nor finished
        // here.
        if ("flag_tail_template_tag".equals(activity.categoryId)) {
            Intent intent = new Intent();
            intent.putExtra("flag_tail_template_path", finalPath);
            activity.setResult(1014, intent);
            activity.finish();
        }
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onCancel() {
    }
}
