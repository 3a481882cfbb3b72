/*
 * Nine directions, each giving the sign of x and y; TOP has y = 1 and BOTTOM has y = -1.
 */
package app.editor2

enum class Direction(private val dirX: Float, private val dirY: Float) {
    LEFT(-1.0f, 0.0f),
    LEFT_TOP(-1.0f, 1.0f),
    LEFT_BOTTOM(-1.0f, -1.0f),
    RIGHT(1.0f, 0.0f),
    RIGHT_TOP(1.0f, 1.0f),
    RIGHT_BOTTOM(1.0f, -1.0f),
    TOP(0.0f, 1.0f),
    BOTTOM(0.0f, -1.0f),
    CENTER(0.0f, 0.0f)
}
