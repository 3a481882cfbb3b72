/*
 * Click handler for a row's second swatch slot, forwarding taps to onColorItemSelected with
 * position 1.
 */
package com.aldatro.video.widget.color;

import android.view.View;

import com.aldatro.video.model.ColorBean;

class SecondColorClickListener implements View.OnClickListener {
    final ColorItemAdapter adapter;
    final ColorBean colorBean;
    SecondColorClickListener(ColorItemAdapter adapterColorItemAdapter, ColorBean itemBean) {
        adapter = adapterColorItemAdapter;
        colorBean = itemBean;
    }

    @Override
    public void onClick(View v) {
        // Re-tapping the chosen hex swatch does nothing; non-hex slots never match, so they fire
        // on every tap.
        if (colorBean.choosePosition == 1) {
            return;
        }
        adapter.onColorItemSelected(colorBean, 1);
    }
}
