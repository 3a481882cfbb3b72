/*
 * Kinds of editor items; EffectThumbResolver maps them to thumbnail backgrounds.
 */
package app.editor2

enum class EditorItemType {
    EFFECT,
    STICK,
    TEXT,
    MUSIC,
    EMOJI,
    LAYER,
    SHAPE_MASK,
    MOSAIC,
    Watermarking
}
