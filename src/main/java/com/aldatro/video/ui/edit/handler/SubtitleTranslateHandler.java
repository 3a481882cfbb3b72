/*
 * Lets the user pick a target language on a wheel and asks a server to translate the composition's
 * caption texts into it. showEditView binds views, fills the language lists once and sets the
 * wheel to the first entry. The wheel updates selectedLang and the checkbox row updates useForAll.
 * Confirming calls onEditorHidden, which sends the request. A TranslationCaptionsBean result goes,
 * with the useForAll flag, to the edit target through TranslateCallback. A loading indicator is
 * shown before the request and dismissed on result, response or error.
 */
package com.aldatro.video.ui.edit.handler;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.TranslationCaptionsBean;
import com.aldatro.video.model.VEditorLangTextModel;
import com.aldatro.video.model.VideoPreviewModeEvent;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.weigan.loopview.LoopView;

import request.ResponseListener;
import editor.EditorContext;
import log.Logger;
import request.RequestParams;
import timeline.EditorListener;
import timeline.TimelinePresenter;
import wheel.WheelScrollListener;
import wheel.WheelSelectListener;

import java.util.ArrayList;
import java.util.List;

public class SubtitleTranslateHandler<T extends SubtitleTranslateHandler.TranslateCallback> extends TimelineEditHandler<T> {

    /**
     * Parallel lists: index i of langNames is the display name of langModels.get(i), so a wheel
     * index selects the model directly.
     */
    private final List<VEditorLangTextModel> langModels = new ArrayList<>();
    private final List<String> langNames = new ArrayList<>();
    /**
     * Language used by the next request. It is null only between the reset in showEditView and
     * initLangLoopView.
     */
    private VEditorLangTextModel selectedLang;
    /**
     * Passed to TranslateCallback with the result; the checkbox row toggles it.
     */
    private boolean useForAll = false;

    private LoopView langLoopView;
    private LinearLayout checkboxLayout;
    private ImageView useForAllCheck;
    private TextView cancelText, confirmText;

    public SubtitleTranslateHandler(EditorContext context, RelativeLayout parent, TimelinePresenter<T> owner) {
        super(context, parent, owner);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_select_lanuage;
    }

    private void initLangLoopView() {
        // 监听选择事件
        langLoopView.setListener(new WheelSelectListener() {
            @Override
            public void onSelected(int index) {
                // The wheel index maps into langModels because the wheel items are langNames in
                // the same order.
                selectedLang = langModels.get(index);
            }
        });

        // 为loopview设置滑动监听
        langLoopView.setOnItemScrollListener(new WheelScrollListener() {
            @Override
            public void onScrollStateChanged(LoopView loopView, int oldY, int y, int itemHeight, int regularHeight) {

            }

            @Override
            public void onScrolling(LoopView loopView, int scrollState, int scrollDistanceY, int scrollTop) {

            }
        });
        // 设置原始数据
        langLoopView.setItems(langNames);
        // 初始化到默认位置
        langLoopView.setInitPosition(0);
        // 设置颜色
        langLoopView.setCenterTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        langLoopView.setOuterTextColor(ContextCompat.getColor(getActivity(), R.color.color6b6b6b));
        // Matches wheel position 0, so confirming without scrolling uses the first language. This
        // throws if langModels is empty.
        selectedLang = langModels.get(0);
    }

    private void requestTranslation() {

        // Keeps only captions that are not yet translated (isLanguageTrans false) and not empty.
        // Line breaks are stripped, so a caption "Hi", newline, "there" is sent as "Hithere".
        List<String> trans = new ArrayList<>();
        for (VideoTextEntity entity : getComposition().videoTextEntities) {
            if (!entity.isLanguageTrans && !TextUtils.isEmpty(entity.getText())) {
                trans.add(entity.getText().replaceAll("\n", ""));
            }
        }

        // 向服务器请求翻译文字
        showLoadingAsync(TimelineEditHandler.LoadingType.Auto_Reg);
        // The language code comes from selectedLang.type.
        getActivity().activityHelper.translateCaptions(trans, selectedLang.type.getLanguage(), new RequestParams(false, false,
                new ResponseListener() {
                    @Override
                    public void onResult(Object result, String error, ResponseListener handler) {
                        try {
                            dismissLoadingAsync();
                            // Other result types are ignored, and a result that arrives after
                            // editTarget is gone is dropped.
                            if (result instanceof TranslationCaptionsBean) {
                                TranslationCaptionsBean caposition = (TranslationCaptionsBean) result;
                                if (editTarget == null) return;
                                ((TranslateCallback) editTarget).onTranslated(caposition, useForAll);
                            }
                        } catch (Exception e) {
                            Logger.error(logTag, e);
                        }
                    }

                    @Override
                    public void onResponse(Object response) {
                        dismissLoadingAsync();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors only dismiss the loading indicator; no callback is made.
                        onTranslateFailed();
                    }
                }));
    }

    private void onTranslateFailed() {
        dismissLoadingAsync();
    }

    private void bindClickListeners() {
        checkboxLayout.setClickable(true);
        checkboxLayout.setOnClickListener(this::onUseForAllToggled);
        cancelText.setOnClickListener(this::onCancelClicked);
        confirmText.setOnClickListener(this::onConfirmClicked);
    }

    private void onUseForAllToggled(View v) {
        useForAll = !useForAll;
        useForAllCheck.setSelected(useForAll);
    }

    /**
     * Cancel releases without the onEditorHidden call that confirm makes directly.
     */
    private void onCancelClicked(View v) {
        release();
    }

    private void onConfirmClicked(View v) {
        // onEditorHidden runs first and starts the translation. The panel is then released and a
        // VideoPreviewModeEvent(false) is posted.
        onEditorHidden();
        release();
        getEventBus().post(new VideoPreviewModeEvent(false));
    }

    public void resetUseForAll() {
        // Clears only the flag; the checkbox view's selected state is left as it is.
        useForAll = false;
    }

    @Override
    protected void onEditorHidden() {
        super.onEditorHidden();
        if (editTarget == null) return;
        // An empty language code sends no request. selectedLang is assumed non-null here, which
        // initLangLoopView guarantees once the panel is shown.
        if (TextUtils.isEmpty(selectedLang.type.getLanguage())) {
            return;
        }
        // Any exception from building or sending the request is logged, so hiding still completes.
        try {
            requestTranslation();
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
    }

    @Override
    public void showEditView(SelectedAsset asset) {
        super.showEditView(asset);
        selectedLang = null;

        // 文字轮回控件
        langLoopView = contentView.findViewById(R.id.loopView);
        checkboxLayout = contentView.findViewById(R.id.ll_checkbox);
        useForAllCheck = contentView.findViewById(R.id.rb_use_for_all);
        cancelText = contentView.findViewById(R.id.tv_cancel);
        confirmText = contentView.findViewById(R.id.tv_ok);

        // Must run before initLangLoopView, which reads langModels.get(0) and sets langNames as
        // wheel items.
        loadLanguageList();
        initLangLoopView();

        bindClickListeners();
    }

    public void loadLanguageList() {
        // The list is filled only once per handler. Later opens reuse it instead of
        // appending twelve more entries to both lists.
        if (langModels.size() > 0) return;
        langModels.add(new VEditorLangTextModel(VEditorLangTextModel.LangType.EN, false));
        langModels.add(new VEditorLangTextModel(VEditorLangTextModel.LangType.CHT, false));
        langModels.add(new VEditorLangTextModel(VEditorLangTextModel.LangType.YUE, false));
        langModels.add(new VEditorLangTextModel(VEditorLangTextModel.LangType.Zh, false));
        langModels.add(new VEditorLangTextModel(VEditorLangTextModel.LangType.JP, false));
        langModels.add(new VEditorLangTextModel(VEditorLangTextModel.LangType.WYW, false));
        langModels.add(new VEditorLangTextModel(VEditorLangTextModel.LangType.KOR, false));
        langModels.add(new VEditorLangTextModel(VEditorLangTextModel.LangType.ARA, false));
        langModels.add(new VEditorLangTextModel(VEditorLangTextModel.LangType.RU, false));
        langModels.add(new VEditorLangTextModel(VEditorLangTextModel.LangType.IT, false));
        langModels.add(new VEditorLangTextModel(VEditorLangTextModel.LangType.PT, false));
        langModels.add(new VEditorLangTextModel(VEditorLangTextModel.LangType.SPA, false));
        // Names are appended in model order, keeping the two lists aligned.
        for (VEditorLangTextModel model : langModels) {
            langNames.add(model.type.getCnName());
        }
    }

    /**
     * Implemented by the edit target to apply the translated captions; useForAll carries the
     * checkbox choice.
     */
    public interface TranslateCallback extends EditorListener {
        void onTranslated(TranslationCaptionsBean translation, boolean useForAll);
    }
}
