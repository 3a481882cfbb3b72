package com.aldatro.video.ui.edit.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the local text animations (AnimType) by id and by kind. Called as
 * AnimHelper.Companion.
 */
public class AnimHelper {
    public static final Companion Companion = new Companion();

    public static class Companion {
        private Companion() {
        }

        /**
         * The type with the given id; an unknown id gives none.
         */
        public AnimType getAnimTypeByIndex(int id) {
            for (AnimType type : AnimType.values()) {
                if (type.getId() == id) {
                    return type;
                }
            }
            return AnimType.none;
        }

        /**
         * The types of one kind, in declaration order: 1 in, 2 loop, 3 out (AnimCategoryType
         * values).
         */
        public List<AnimType> getAnimTypes(int category) {
            List<AnimType> types = new ArrayList<>();
            for (AnimType type : AnimType.values()) {
                if (type.categoryType().getValue() == category) {
                    types.add(type);
                }
            }
            return types;
        }

        /**
         * The lyric layouts offered for an attached music's text.
         */
        public List<AnimType> getMusicAnim() {
            return getAnimTypes(AnimCategoryType.MUSIC.getValue());
        }
    }
}
