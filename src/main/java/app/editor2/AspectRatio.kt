/*
 * Enumerates crop aspect ratios, each pairing a display label and an integer code with a width and
 * height whose quotient approximates the labelled ratio, e.g. RADIO_16_9 is 53 by 30, about 1.77;
 * the getters only return these fields.
 */
package app.editor2

enum class AspectRatio (private val label:String, private val code:Int, private val width: Int, private val height: Int){


    RADIO_NONE("原始", 0, 1, 1), RADIO_16_9("16:9", 1, 53, 30), RADIO_1_1("1:1", 2, 30, 30), RADIO_9_16("9:16",
        4,
        30,
        53), RADIO_3_4("3:4", 16, 30, 40), RADIO_4_3("4:3", 8, 40, 30), RADIO_9_18("9:18", 64, 30, 60), RADIO_18_9("18:9", 32, 60,
        30), RADIO_18_16("18:16", 34, 60, 53), RADIO_239_1("2.39:1", 128, 71, 30), RADIO_255_1("2.55:1", 256, 76, 30), A4("A4", 501, 31, 43);

    fun getHeight(): Int {
        return height
    }

    fun getCode(): Int {
        return code
    }

    fun getLabel(): String {
        return label
    }

    fun getWidth(): Int {
        return width
    }
}
