// Stand-in for Huawei HMS Audio Editor Kit (not served): what the editor is opened with.
package com.huawei.hms.audioeditor.ui.api;

import java.util.ArrayList;
import java.util.List;

public class AudioEditorLaunchOption {
    public enum DraftMode {
        SAVE_DRAFT, NO_SAVE_DRAFT
    }

    final List<AudioInfo> filePaths;
    final String draftId;
    final DraftMode draftMode;
    final String exportPath;

    private AudioEditorLaunchOption(Builder builder) {
        filePaths = builder.filePaths;
        draftId = builder.draftId;
        draftMode = builder.draftMode;
        exportPath = builder.exportPath;
    }

    public static class Builder {
        private List<AudioInfo> filePaths = new ArrayList<>();
        private String draftId;
        private DraftMode draftMode = DraftMode.NO_SAVE_DRAFT;
        private String exportPath;

        public Builder setFilePaths(ArrayList<AudioInfo> filePaths) {
            this.filePaths = new ArrayList<>(filePaths);
            return this;
        }

        public Builder setDraftId(String draftId) {
            this.draftId = draftId;
            return this;
        }

        public Builder setDraftMode(DraftMode draftMode) {
            this.draftMode = draftMode;
            return this;
        }

        public Builder setExportPath(String exportPath) {
            this.exportPath = exportPath;
            return this;
        }

        /** Menu ids of the editor's own menus; the plain editor has none. */
        public Builder setCustomMenuList(List<Integer> menuList) {
            return this;
        }

        /**
         * The list is dropped here, like the list in setCustomMenuList, so no second-level menu
         * choice reaches the editor. In the kit, this list sets which second-level menus are
         * shown.
         */
        public Builder setSecondMenuList(ArrayList<Integer> menuList) {
            return this;
        }

        public AudioEditorLaunchOption build() {
            return new AudioEditorLaunchOption(this);
        }
    }
}
