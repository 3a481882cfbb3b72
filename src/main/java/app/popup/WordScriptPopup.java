/*
 * Offers five script-style buttons and a cancel button. A style button dismisses the popup and
 * then reports the matching ScriptStyle to the listener, while cancel only dismisses.
 */
package app.popup;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.douchuangzuo.ttcreate.R;

/**
 * 文案类型选择弹窗，对应 popup_window_word_script_style.xml
 */
public class WordScriptPopup extends BasePopup {

    private Button oralButton;
    private Button redBookButton;
    private Button goodsButton;
    private Button titleButton;
    private Button otherButton;
    private View cancelButton;

    /**
     * May be null; the buttons still dismiss the popup but report nothing.
     */
    private final ScriptStyleListener listener;

    /**
     * Each style carries a fixed key string, returned by getValue, and a separate display label,
     * returned by toString.
     */
    public enum ScriptStyle {
        ORAL("oral"),
        RED_BOOK("redBook"),
        GOODS("goods"),
        TITLE("title"),
        OTHER("other");

        final String value;

        ScriptStyle(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @NonNull
        @Override
        public String toString() {
            // Returns the Chinese label, so anything that prints the enum or puts it in a text
            // view shows the label rather than the constant name.
            switch (this) {
                case ORAL:
                    return "口播脚本";
                case RED_BOOK:
                    return "小红书风格文案";
                case GOODS:
                    return "营销带货脚本";
                case TITLE:
                    return "爆款标题生成";
                case OTHER:
                    return "其他";
            }
            // No constant reaches this line; Java needs a return after a switch on an enum that
            // has no default branch.
            return "";
        }
    }

    public interface ScriptStyleListener {
        void onStyleSelected(ScriptStyle style);
    }

    public WordScriptPopup(Context context, ScriptStyleListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_word_script_style;
    }

    @Override
    protected void findViews(View anchor) {
        // bindListeners dereferences these fields, so it depends on findViews having filled them
        // first.
        oralButton = anchor.findViewById(R.id.btn_oral);
        redBookButton = anchor.findViewById(R.id.btn_red_book);
        goodsButton = anchor.findViewById(R.id.btn_goods);
        titleButton = anchor.findViewById(R.id.btn_title);
        otherButton = anchor.findViewById(R.id.btn_other);
        cancelButton = anchor.findViewById(R.id.btnCancel);
    }

    @Override
    protected void bindListeners() {
        oralButton.setOnClickListener(this::onOralClicked);
        redBookButton.setOnClickListener(this::onRedBookClicked);
        goodsButton.setOnClickListener(this::onGoodsClicked);
        titleButton.setOnClickListener(this::onTitleClicked);
        otherButton.setOnClickListener(this::onOtherClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
    }

    @Override
    protected void onViewReady() {
        // 无需额外初始化
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    /**
     * Each style handler follows the same pattern: dismiss, then notify the listener if one was
     * given.
     */
    private void onOralClicked(View v) {
        dismiss();
        if (listener != null) {
            listener.onStyleSelected(ScriptStyle.ORAL);
        }
    }

    private void onRedBookClicked(View v) {
        dismiss();
        if (listener != null) {
            listener.onStyleSelected(ScriptStyle.RED_BOOK);
        }
    }

    private void onGoodsClicked(View v) {
        dismiss();
        if (listener != null) {
            listener.onStyleSelected(ScriptStyle.GOODS);
        }
    }

    private void onTitleClicked(View v) {
        dismiss();
        if (listener != null) {
            listener.onStyleSelected(ScriptStyle.TITLE);
        }
    }

    private void onOtherClicked(View v) {
        dismiss();
        if (listener != null) {
            listener.onStyleSelected(ScriptStyle.OTHER);
        }
    }

    /**
     * Cancel dismisses without calling the listener, so the caller gets no callback for it.
     */
    private void onCancelClicked(View v) {
        dismiss();
    }
}
