/*
 * Maps an editor item type to its thumbnail background drawable, in an unselected and a selected
 * form.
 */
package app.editor2

import com.douchuangzuo.ttcreate.R

class EffectThumbResolver {
    companion object {
        /**
         * EMOJI and LAYER share the sticker backgrounds; EFFECT, SHAPE_MASK, MOSAIC and
         * Watermarking fall through to the effect one.
         */
        fun getUnselectedThumbRes(type: EditorItemType): Int {
            return when(type) {
                EditorItemType.STICK -> R.drawable.stick_thumb_bg_unselect
                EditorItemType.TEXT -> R.drawable.text_thumb_bg_unselect
                EditorItemType.MUSIC -> R.drawable.center_unselected_bitmap_bg
                EditorItemType.EMOJI, EditorItemType.LAYER -> R.drawable.stick_thumb_bg_unselect
                else -> R.drawable.effect_thumb_bg_unselect
            }
        }
        /**
         * Groups types exactly as getUnselectedThumbRes does, so each type switches between a
         * matching pair.
         */
        fun getSelectedThumbRes(type: EditorItemType): Int {
            return when(type) {
                EditorItemType.STICK -> R.drawable.stick_thumb_bg_select
                EditorItemType.TEXT -> R.drawable.text_thumb_bg_select
                EditorItemType.MUSIC -> R.drawable.center_selected_bitmap_bg
                EditorItemType.EMOJI, EditorItemType.LAYER -> R.drawable.stick_thumb_bg_select
                else -> R.drawable.effect_thumb_bg_select
            }
        }
    }
}
