/*
 * Lets the user pick one of five languages, each a Language constant that pairs a display label
 * with an apiCode string. Each language button dismisses the popup and then hands its constant to
 * LanguageListener.onSelect, while cancel only dismisses. findViews stores the six buttons and
 * sets a half-opaque black mask, and bindListeners then routes each button to one private handler.
 */
package app.popup;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.douchuangzuo.ttcreate.R;

public class LanguagePopup extends BasePopup {

    private Button zhPyButton, cantoneseButton, japaneseButton, thaiButton, dialectButton, cancelButton;
    /**
     * Final and set once in the constructor; it may still be null, which each handler checks.
     */
    private final LanguageListener listener;

    public LanguagePopup(Context context, LanguageListener listener) {
        super(context);
        this.listener = listener;
    }

    // 语种枚举
    public enum Language {
        zh_PY("中英粤", "16k_zh-PY"),
        ca("粤语", "16k_ca"),
        ja("日语", "16k_ja"),
        th("泰语", "16k_th"),
        zh_dialect("大陆方言", "16k_zh_dialect");

        final String displayName;
        final String apiCode;

        Language(String displayName, String apiCode) {
            this.displayName = displayName;
            this.apiCode = apiCode;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getApiCode() {
            return apiCode;
        }
    }

    public interface LanguageListener {
        void onSelect(Language language);
    }

    /**
     * The handlers map each button to one constant: zhPyButton to zh_PY, cantoneseButton to ca,
     * japaneseButton to ja, thaiButton to th and dialectButton to zh_dialect.
     */
    private void onZhPyClick(View v) {
        dismiss();
        if (listener != null) listener.onSelect(Language.zh_PY);
    }

    private void onCantoneseClick(View v) {
        dismiss();
        if (listener != null) listener.onSelect(Language.ca);
    }

    private void onJapaneseClick(View v) {
        dismiss();
        if (listener != null) listener.onSelect(Language.ja);
    }

    private void onThaiClick(View v) {
        dismiss();
        if (listener != null) listener.onSelect(Language.th);
    }

    private void onDialectClick(View v) {
        dismiss();
        if (listener != null) listener.onSelect(Language.zh_dialect);
    }

    private void onCancelClick(View v) {
        dismiss();
    }


    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_language;
    }

    @Override
    protected void findViews(View root) {
        // The layout ids differ from the field names, so this pairing decides which constant each
        // on-screen button reports.
        zhPyButton = root.findViewById(R.id.zyy);
        cantoneseButton = root.findViewById(R.id.can);
        japaneseButton = root.findViewById(R.id.jap);
        thaiButton = root.findViewById(R.id.tai);
        dialectButton = root.findViewById(R.id.chinese);
        cancelButton = root.findViewById(R.id.btnCancel);
         // An alpha of 0x7F over black gives a mask of about half opacity.
         setMaskColor(Color.parseColor("#7F000000"));
    }

    @Override
    protected void bindListeners() {
        zhPyButton.setOnClickListener(v -> onZhPyClick(v));
        cantoneseButton.setOnClickListener(v -> onCantoneseClick(v));
        japaneseButton.setOnClickListener(v -> onJapaneseClick(v));
        thaiButton.setOnClickListener(v -> onThaiClick(v));
        dialectButton.setOnClickListener(v -> onDialectClick(v));
        cancelButton.setOnClickListener(v -> onCancelClick(v));
    }

    @Override
    protected void onViewReady() {

    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

}
