/*
 * Pairs a LangType with a selection flag for one entry of the language list. Each constant carries
 * a fixed code and a display name, and the list follows the declaration order.
 */
package com.aldatro.video.model;

/**
 * A target language of the subtitle translation.
 */
public class VEditorLangTextModel {
    public LangType type;
    public boolean isSelect;

    public VEditorLangTextModel(LangType type, boolean isSelect) {
        this.type = type;
        this.isSelect = isSelect;
    }

    /**
     * The languages with the code the translation service takes and their Chinese name.
     */
    public enum LangType {
        EN("en", "英语"),
        CHT("cht", "繁体中文"),
        YUE("yue", "粤语"),
        Zh("zh", "中文"),
        JP("jp", "日语"),
        WYW("wyw", "文言文"),
        KOR("kor", "韩语"),
        ARA("ara", "阿拉伯语"),
        RU("ru", "俄语"),
        IT("it", "意大利语"),
        PT("pt", "葡萄牙语"),
        SPA("spa", "西班牙语");

        private final String language;
        private final String cnName;

        LangType(String language, String cnName) {
            this.language = language;
            this.cnName = cnName;
        }

        /**
         * The code of the language, e.g. JP gives "jp" and CHT gives "cht".
         */
        public String getLanguage() {
            return language;
        }

        /**
         * The label shown in the language list.
         */
        public String getCnName() {
            return cnName;
        }
    }
}
