/*
 * Response listing video effects, plus two effects built in the client with type codes -1000 and
 * -1001. isLocal treats any type at or below -1000 as local. getTypeForLocalEffect maps those two
 * codes to effect kinds and returns none for every other type.
 */
package com.aldatro.video.model;

import com.aldatro.video.ui.template.model.VideoEffects;

import java.util.List;

import app.model.ApiResponse;

public class EffectInfoBean extends ApiResponse {


    /**
     * 只在客户端使用的特效 通通用负数表示
     */
    public List<Item> data;

    public static class Item {

        /**
         * 本地添加的特效。
         */
        public static Item getDashMagnifierItem() {
            // Each call builds a new Item, so changing one result never affects another; both
            // built-in items have loop off and the same category id.
            Item dashMagnifierItem = new Item();
            dashMagnifierItem.name = "虚线放大镜";
            dashMagnifierItem.nameEng = "DashMagnifier";
            dashMagnifierItem.previewUrl = "http://files.example/effects/gif/e7c7f0ed3978307967e5ba8224c2882.JPG";
            dashMagnifierItem.type = -1001;
            dashMagnifierItem.loop = false;
            dashMagnifierItem.categoryId = "5ed5044e1ee0c46a5f39b5f9";
            dashMagnifierItem.zipUrl = "";
            return dashMagnifierItem;
        }


        /**
         * 本地添加的特效。
         */
        public static Item getMagnifierItem() {
            Item magnifierItem = new Item();
            magnifierItem.name = "放大镜";
            magnifierItem.nameEng = "Magnifier";
            magnifierItem.previewUrl = "http://files.example/effects/gif/e7c7f0ed3978307967e5ba8224c2881.JPG";
            magnifierItem.type = -1000;
            magnifierItem.loop = false;
            magnifierItem.categoryId = "5ed5044e1ee0c46a5f39b5f9";
            magnifierItem.zipUrl = "";
            return magnifierItem;
        }


        public String name;
        public String nameEng;
        public String zipUrl;
        public String previewUrl;
        public int type;
        public boolean loop;
        public String supportOs;
        public String categoryId;
        /**
         * The factory methods never set position, realStart or realDuration, so on built-in items
         * they stay 0 until assigned.
         */
        public float position;
        public long realStart;
        public long realDuration;

        /**
         * For example, -1000 and -1001 are local, while -999 and any positive server type are not;
         * -2000 would also count as local but map to none below.
         */
        public boolean isLocal(){
            return type <= -1000;
        }

        public VideoEffects.EffectsType getTypeForLocalEffect() {
            // Only the two built-in codes match; any other value, local or not, falls through to
            // none.
            switch (type) {
                case -1000:
                    return VideoEffects.EffectsType.magnifier;

                case -1001:
                    return VideoEffects.EffectsType.dashMagnifier;
            }

            return VideoEffects.EffectsType.none;
        }

        /**
         * Prints every field, so built-in items show their negative type.
         */
        @Override
        public String toString() {
            return "Item{" +
                    "name='" + name + '\'' +
                    ", nameEng='" + nameEng + '\'' +
                    ", zipUrl='" + zipUrl + '\'' +
                    ", previewUrl='" + previewUrl + '\'' +
                    ", type=" + type +
                    ", loop=" + loop +
                    ", supportOs='" + supportOs + '\'' +
                    ", categoryId='" + categoryId + '\'' +
                    ", position=" + position +
                    ", realStart=" + realStart +
                    ", realDuration=" + realDuration +
                    '}';
        }
    }
}
