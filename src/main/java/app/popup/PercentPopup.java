/*
 * Asks the user for a value on a BubbleSeekBar. When the confirm image is tapped, it reports that
 * value as a float through PercentListener and then dismisses. Callers may set the range, progress
 * and title once the views exist, and each setter does nothing while its view is still null. The
 * popup registers itself as the confirm button's click handler.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.widget.BubbleSeekBar;

public class PercentPopup extends BasePopup {

    private BubbleSeekBar seekBar;
    private ImageView confirmButton;
    private TextView titleView;
    private PercentListener listener;

    // 百分比选择回调接口
    public interface PercentListener {
        void onPercentSelected(float percent);
    }

    /**
     * 构造函数
     * @param context 上下文
     * @param listener 百分比选择回调
     */
    public PercentPopup(Context context, PercentListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * 返回百分比选择Popup的布局ID
     */
    @Override
    protected int getLayoutRes() {
        return R.layout.popup_select_percent;
    }

    /**
     * 查找视图组件
     */
    @Override
    protected void findViews(View root) {

        seekBar = root.findViewById(R.id.bubbleSeekBar);
        confirmButton = root.findViewById(R.id.iv_ok);
        titleView = root.findViewById(R.id.tv_title);

    }

    /**
     * 绑定监听器
     */
    @Override
    protected void bindListeners() {

        confirmButton.setOnClickListener( this);

    }

    /**
     * 视图准备完成后调用
     */
    @Override
    protected void onViewReady() {

    }

    /**
     * 设置进度值
     *
     * @param progress 进度值
     */
    public void setProgress(float progress) {
        // A call made before findViews is dropped, not stored.
        if (seekBar != null) {
            seekBar.setProgress(progress);
        }
    }

    // 设置取值范围，并把进度重置为 1
    public void setRange(float min, float max) {
        if (seekBar != null) {
            // Max is set before min, and progress is then forced to 1.0. Example: setRange(0.5, 3)
            // leaves the bar at 1.0, so call setProgress afterwards to start anywhere else.
            seekBar.setMax(max);
            seekBar.setMin(min);
            seekBar.setProgress(1.0F);
        }
    }


    /**
     * 设置标题文本
     *
     * @param title 标题文本
     */
    @SuppressLint("SetTextI18n")
    public void setTitle(String title) {
        if (titleView != null) {
            // String concatenation turns a null title into the text "null".
            titleView.setText("" + title);
        }
    }

    @Override
    public void onClick(View v) {

        super.onClick(v);
        if (v.getId() == R.id.iv_ok) {
            if (listener != null) {
                // The bar is read at tap time, so the value is whatever the user last dragged to,
                // or else the last setProgress or setRange value.
                listener.onPercentSelected(seekBar.getProgressFloat());
            }
            dismiss();
        }
    }
}
