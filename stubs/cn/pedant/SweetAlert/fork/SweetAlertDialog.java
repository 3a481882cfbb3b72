// Stand-in for the app's SweetAlert fork (not served): the served library 1.6.2 dialog plus the
// fork's setTitleTextSize(int), which sets the title's text size in sp.
package cn.pedant.SweetAlert.fork;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

public class SweetAlertDialog extends cn.pedant.SweetAlert.SweetAlertDialog {
    private int titleTextSize;

    public SweetAlertDialog(Context context, int alertType) {
        super(context, alertType);
    }

    public SweetAlertDialog setTitleTextSize(int sp) {
        titleTextSize = sp;
        applyTitleTextSize();
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTitleTextSize();
    }

    private void applyTitleTextSize() {
        TextView title = findViewById(cn.pedant.SweetAlert.R.id.title_text);
        if (title != null && titleTextSize > 0) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
        }
    }
}
